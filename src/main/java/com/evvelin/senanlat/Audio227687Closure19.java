package com.evvelin.senanlat;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
final class Audio227687Closure19 implements Runnable {
	final Audio227687 activity;
	Audio227687Closure19(Audio227687 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		final Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
