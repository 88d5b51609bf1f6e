/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string resource.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class Audio227713Closure19 implements Runnable
{
	final Audio227713 activity;
	
	Audio227713Closure19(Audio227713 activity)
	{
		super();
		
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText
			  (
				  activity, 
				  R.string.unable_to_get_track_info, 
				  Toast.LENGTH_LONG
			  )
		     .show();					
	}
}
