/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227691Closure19 implements Runnable {

    private final Audio227691 activity;

	Audio227691Closure19(Audio227691 audio227691) {
        this.activity = audio227691;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
