/*
 * Replaces dialog 3 with a long toast showing the unable_to_get_track_info string.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227688Closure19 implements Runnable {

    final Audio227688 outer;

    Audio227688Closure19(Audio227688 audio227688) {
		this.outer = audio227688;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
