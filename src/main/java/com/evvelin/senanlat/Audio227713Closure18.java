/*
 * Shows the track-info dialog for an item without fetched details: removes dialog 3, calls
 * clearTrackInfoItem and clearTrackInfoTask, takes title and description from the item, blanks the
 * rest, resets scroll, then shows dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227713Closure18 implements Runnable
{
	final Audio227713 activity;
	final AudioItem item;
	
	Audio227713Closure18(Audio227713 activity, AudioItem item)
	{
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Audio227713.clearTrackInfoItem(activity);
		
		Audio227713.clearTrackInfoTask(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
				
		Audio227713.resetTrackInfoScroll(activity);	

		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
