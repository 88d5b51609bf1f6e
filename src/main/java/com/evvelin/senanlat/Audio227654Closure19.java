/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227654Closure19
implements Runnable {
    final Audio227654 activity;
    
    Audio227654Closure19(Audio227654 audio227654) {
        this.activity = audio227654;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
