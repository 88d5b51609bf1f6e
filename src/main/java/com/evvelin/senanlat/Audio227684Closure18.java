/*
 * Runnable that shows dialog 2 for an audio item when there is no fetched info. It closes dialog
 * 3, clears the pending item and task, and then fills the title and description from the item
 * while blanking the other fields.
 */
package com.evvelin.senanlat;

final class Audio227684Closure18 implements Runnable {
    final Audio227684 activity;
    final AudioItem audioItem;

    Audio227684Closure18(Audio227684 audio227684, AudioItem audioItem) {
        this.activity = audio227684;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio227684.clearTrackInfoItem(this.activity);
        Audio227684.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // These are blanked explicitly so that nothing left from a previous item appears in the
        // dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio227684.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
