/*
 * Listener that, when metadata arrives, closes dialog 3, fills the activity's track-info fields
 * from the item and the metadata, and then shows dialog 2. Null metadata leaves artist, album and
 * year empty, so the dialog still opens with the item's title and description.
 */
package com.evvelin.senanlat;

final class Audio227696Closure17 implements TrackMetadataListener {

    final Audio227696 activity;
    final AudioItem item;

	Audio227696Closure17(Audio227696 audio227696, AudioItem audioitem) {
		super();
		activity = audio227696;
		item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
    	
        activity.removeDialog(3);
        Audio227696.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
        	activity.trackInfoArtist = metadata.artist;
        	activity.trackInfoAlbum = metadata.album;
        	activity.trackInfoYear = metadata.year;
        }
        else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio227696.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio227696.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
