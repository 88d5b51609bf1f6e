/*
 * Closes the owner's track info progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227708Closure19 implements Runnable
{
	Audio227708Closure19(Audio227708 activity){owner = activity;}

	@Override
	public final void run()
	{
		owner.removeDialog(3);		//track info progress dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio227708 owner;
}
