/*
 * Runnable that closes dialog 3 and reports, in a long toast, that track info could not be
 * retrieved.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227684Closure19 implements Runnable {
    final Audio227684 activity;

    Audio227684Closure19(Audio227684 audio227684) {
        this.activity = audio227684;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
