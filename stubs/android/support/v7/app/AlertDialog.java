// Stand-in for android.support.v7.app.AlertDialog (Android support library, not served here).
// The builder builds a platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Imitates the support library's AlertDialog as a subclass of the platform AlertDialog, whose
 * builder copies the set fields onto it in create; the library's class is an AppCompatDialog
 * instead.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private View view;
        private CharSequence message;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            // A button with a null listener is left out here, while the library still adds it
            // whenever its text is set.
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
