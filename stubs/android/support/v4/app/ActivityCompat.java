// Stand-in for android.support.v4.app.ActivityCompat (Android support library, not served here).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            // Before runtime permissions: the manifest decides, answer at once
            int[] grants = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                grants[i] = checkSelfPermission(activity, permissions[i]);
            }
            // Below API 23 the stub replies inside this call; the library posts the reply
            // afterwards.
            activity.onRequestPermissionsResult(requestCode, permissions, grants);
        }
    }
}
