/*
 * Callback that clears the activity's earlier track-info state, fills the fields from the item and
 * the fetched details, then removes dialog 3 and shows dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227691Closure17 implements InfoCallback {

    private final Audio227691 activity;
    private final AudioItem item;

    Audio227691Closure17(Audio227691 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackdetails) {
        activity.removeDialog(3);
        Audio227691.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year, so the item's
        // title and description are shown either way.
        if (trackdetails != null) {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio227691.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio227691.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }

}
