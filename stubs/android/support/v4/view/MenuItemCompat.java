// Stand-in for android.support.v4.view.MenuItemCompat (Android support library, not served here);
// its a/b come from the obfuscated g.
package android.support.v4.view;

public class MenuItemCompat extends g {
}
