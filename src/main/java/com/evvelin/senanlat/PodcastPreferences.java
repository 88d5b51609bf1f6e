/*
 * Reads the preferred player type from a private SharedPreferences file, falling back to STREAM
 * when the key is absent.
 */
package com.evvelin.senanlat;

import android.content.Context;

public class PodcastPreferences {
    private static final String PREFERENCES = "com.example.ringtonesnokia3310.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    // The preferred player type, STREAM unless one was stored
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // The stored string must be the name of a PlayerType constant, as written by name().
        return PlayerType.valueOf(name);
    }
}
