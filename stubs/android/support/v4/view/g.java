// Stand-in for the obfuscated support-library MenuItemCompat (android.support.v4.view.g):
// b = start the refresh indicator on a menu item, a = stop it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    protected g() {
    }

    // The item shows that a refresh is running: greyed out until it ends
    public static boolean b(MenuItem item) {
        item.setEnabled(false);
        return true;
    }

    public static boolean a(MenuItem item) {
        item.setEnabled(true);
        return true;
    }
}
