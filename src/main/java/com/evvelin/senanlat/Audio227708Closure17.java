/*
 * Receives track info for a captured item and fills the owner activity's track info fields, then
 * replaces the progress dialog with the track info dialog and sets showingTrackInfo.
 */
package com.evvelin.senanlat;

final class Audio227708Closure17 implements TrackInfoCallback
{
	Audio227708Closure17(Audio227708 activity, AudioItem paramAudioItem){owner = activity;item = paramAudioItem;}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		owner.removeDialog(3);		//track info progress dialog
		Audio227708.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; the title
		// and description always come from the item.
		if (paramTrackInfo != null)
		{
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio227708.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio227708.clearTrackInfoTask(owner);
		owner.showDialog(2);		//track info dialog
	}

	final Audio227708 owner;
	final AudioItem item;
}
