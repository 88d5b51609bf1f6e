/*
 * Opens the owner's track info dialog for the captured item without fetched metadata: it closes
 * the progress dialog, clears the pending item and task, and fills in only the title and
 * description.
 */
package com.evvelin.senanlat;

final class Audio227708Closure18 implements Runnable
{
	Audio227708Closure18(Audio227708 activity, AudioItem paramAudioItem){owner = activity;item = paramAudioItem;	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);		//track info progress dialog
		Audio227708.clearTrackInfoItem(owner);
		Audio227708.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio227708.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);		//track info dialog
	}

	final Audio227708 owner;
	final AudioItem item;
}
