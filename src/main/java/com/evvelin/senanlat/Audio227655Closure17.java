/*
 * Fills the activity's track info fields from the item and the received tags, then removes dialog
 * 3 and shows dialog 2. Title and description always come from the item, while artist, album and
 * year come from the tags.
 */
package com.evvelin.senanlat;

// Shows the track info dialog once the tags of the track are known.
final class Audio227655Closure17 implements TrackInfoCallback {
    final Audio227655 activity;
    final AudioItem item;

    Audio227655Closure17(Audio227655 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        activity.removeDialog(3);
        Audio227655.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        // When tags is null, artist, album and year become empty strings.
        if (null != tags) {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio227655.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio227655.clearTrackInfoTask(activity);
        // Runs last, after every field and showingTrackInfo have been set.
        activity.showDialog(2);
    }
}
