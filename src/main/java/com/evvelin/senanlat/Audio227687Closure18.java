/*
 * Runnable that shows dialog 2 for an item with no fetched details, after closing dialog 3. It
 * fills only the title and description, blanks the other track-info fields, and clears the pending
 * task and item.
 */
package com.evvelin.senanlat;

final class Audio227687Closure18 implements Runnable {
	final Audio227687 activity;
	final AudioItem item;
	Audio227687Closure18(Audio227687 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio227687.clearTrackInfoItem(activity);
		Audio227687.clearTrackInfoTask(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio227687.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
