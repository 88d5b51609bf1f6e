// Stand-in for the obfuscated support-library AlertDialog (android.support.v7.app.c) and its builder c.a
// (Android support library, not served here). The builder builds a platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private boolean cancelable = true;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        // setCancelable(true), which is also the default
        public a a() {
            cancelable = true;
            return this;
        }

        // setView
        public a a(View view) {
            this.view = view;
            return this;
        }

        // setPositiveButton(OK)
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        // setOnCancelListener
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        // setMessage
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        // setNegativeButton(Cancel)
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        // create
        public c b() {
            c dialog = new c(context);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
