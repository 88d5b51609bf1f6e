/*
 * Fills the activity's track-info fields when track info arrives for an item, removing dialog 3
 * first and showing dialog 2 last. Title and description come from the item; artist, album and
 * year come from the result, or are blanked when it is null; the shoutcast field is always
 * cleared.
 */
package com.evvelin.senanlat;

final class Audio227713Closure17 implements TrackInfoCallback
{
	final Audio227713 activity;
	final AudioItem item;
	
	Audio227713Closure17(Audio227713 activity, AudioItem item)
	{
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		activity.removeDialog(3);
		
		Audio227713.clearTrackInfoItem(activity);
		
		activity.trackInfoTitle = item.title;
		
		if(track != null)
		{				
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else
		{
			//no info returned
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio227713.resetTrackInfoScroll(activity);
		
		activity.showingTrackInfo = true;
		
		Audio227713.clearTrackInfoTask(activity);
				
		activity.showDialog(2);
	}	
}
