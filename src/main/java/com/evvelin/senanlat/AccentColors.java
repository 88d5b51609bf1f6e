package com.evvelin.senanlat;

import android.content.Context;

// The name shown in "Listening to %s" when no track text is known: the application label
public class AccentColors {

    // The string resource of the application label
    public static int defaultAccent(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getColorName(Context context, int index) {
        return context.getString(index);
    }
}
