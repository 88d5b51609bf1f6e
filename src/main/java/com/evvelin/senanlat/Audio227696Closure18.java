/*
 * Runnable that closes dialog 3, clears the pending track-info item and task, and opens dialog 2
 * with only the item's title and description. Every other field is empty, the same as
 * Audio227696Closure17 when the metadata is null.
 */
package com.evvelin.senanlat;

final class Audio227696Closure18 implements Runnable {
	
	final Audio227696 activity;
	final AudioItem item;

	Audio227696Closure18(Audio227696 audio227696, AudioItem audioitem) {
		super();
		activity = audio227696;
		item = audioitem;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		Audio227696.clearTrackInfoItem(activity);
        Audio227696.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio227696.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
