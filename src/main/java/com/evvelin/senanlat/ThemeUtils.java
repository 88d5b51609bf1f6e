/*
 * Reads colours from a theme: an attribute is resolved to a style id, a context is wrapped in that
 * style, and colour attributes are read from it, falling back to black or a given colour when the
 * theme lacks them.
 */
package com.evvelin.senanlat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Colours of the toolbar theme for the music controls
public class ThemeUtils {

    // Resource id a theme attribute refers to (e.g. the toolbar theme), or 0
    public static int resolveThemeRef(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource, whose id is
        // returned; 0 means the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemeStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        return themeColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attrResId) {
        return themeColor(context, attrResId, Color.BLACK);
    }

    private static int themeColor(Context context, int attrResId, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
        int color = a.getColor(0, fallback);
        // Recycled only after the colour is read, since the array may be reused afterwards.
        a.recycle();
        return color;
    }
}
