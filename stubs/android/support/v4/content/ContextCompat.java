// Stand-in for android.support.v4.content.ContextCompat (Android support library, not served here).
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        // A null permission goes through here; the support library throws
        // IllegalArgumentException.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
