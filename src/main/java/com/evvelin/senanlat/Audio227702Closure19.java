package com.evvelin.senanlat;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The trackInfo fields and showingTrackInfo are left
 * unchanged.
 */
final class Audio227702Closure19 implements Runnable {

    final Audio227702 activity;
    Audio227702Closure19(Audio227702 activity
    ) {
        this.activity = activity;
    }

    // shows an error message when the track info could not be read
    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
