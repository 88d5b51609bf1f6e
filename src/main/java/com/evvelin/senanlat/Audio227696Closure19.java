/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message
 * instead.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227696Closure19 implements Runnable {
    final Audio227696 activity;

    Audio227696Closure19(Audio227696 audio227696) {
        super();
        activity = audio227696;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
