/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227655Closure19 implements Runnable {
    final Audio227655 activity;

    Audio227655Closure19(Audio227655 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
