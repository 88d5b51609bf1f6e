// Stand-in for android.support.v4.view.MenuItemCompat (Android support library, not served here):
// b = start the refresh indicator on a menu item, a = stop it (the support library's obfuscated names).
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    protected MenuItemCompat() {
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
