/*
 * Callback that fills the activity's track-info fields for one audio item, then removes dialog 3
 * and shows dialog 2. Title and description come from the item; artist, album and year come from
 * the received info.
 */
package com.evvelin.senanlat;

final class Audio227684Closure17 implements TrackInfoCallback {
    final Audio227684 activity;
    final AudioItem audioItem;

    Audio227684Closure17(Audio227684 audio227684, AudioItem audioItem) {
        this.activity = audio227684;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio227684.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // Both branches assign artist, album and year, so a null result leaves empty strings
        // rather than values from an earlier item.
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
        Audio227684.resetTrackInfoScroll(this.activity);
        // Flag and task are updated before showDialog(2), so the dialog is built from the final
        // field values.
        this.activity.showingTrackInfo = true;
        Audio227684.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
