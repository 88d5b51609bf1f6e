/*
 * Fills the activity's track-info fields for one audio item and then replaces dialog 3 with dialog
 * 2. The title and description always come from the item; the artist, album and year come from the
 * fetched info, or become empty strings when it is null. The shoutcast field is always cleared.
 */
package com.evvelin.senanlat;

final class Audio227654Closure17
implements TrackInfoCallback {
    final AudioItem item;
    final Audio227654 activity;
    
    Audio227654Closure17(Audio227654 audio227654, AudioItem audioItem) {
        this.activity = audio227654;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio227654.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio227654.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The pending task reference is cleared before the dialog is shown, after the fields it
        // fills are set.
        Audio227654.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
