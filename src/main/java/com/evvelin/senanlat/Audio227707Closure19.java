/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227707Closure19 implements Runnable {
	final Audio227707 audio;

	Audio227707Closure19(Audio227707 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
