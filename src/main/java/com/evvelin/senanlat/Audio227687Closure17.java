/*
 * Track-info callback that closes dialog 3, fills the activity's track-info fields from the item
 * and the result, marks track info as showing, and opens dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227687Closure17 implements TrackInfoCallback {
	final Audio227687 activity;
	final AudioItem item;
	
	Audio227687Closure17(Audio227687 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio227687.clearTrackInfoItem(activity);
		
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, so the
		// dialog always has text to show.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";     						
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;			
		Audio227687.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio227687.clearTrackInfoTask(activity);
		
		activity.showDialog(2);
	}
}
