/*
 * Callback that fills the activity's track-info fields once tags are read, then closes dialog 3
 * and shows dialog 2. Title and description always come from the playlist item. Artist, album and
 * year come from the tags, or become empty strings when none were read.
 */
package com.evvelin.senanlat;

final class Audio227650Closure17 implements TrackInfoCallback {
    final Audio227650 activity;
    final AudioItem audioItem;

    Audio227650Closure17(Audio227650 audio227650, AudioItem audioItem) {
        this.activity = audio227650;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.audioItem.title;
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
        this.activity.trackInfoDescription = this.audioItem.description;
        // Resets the scroll, so the info opens at its top rather than where an earlier track left
        // it.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        this.activity.showDialog(2);
    }
}
