/*
 * Shows dialog 2 with track info built only from the item: the title and description come from the
 * item, and the artist, album, year and shoutcast fields are empty. Before that it closes dialog 3
 * and clears the stored item and task, as the Closure17 callback does when it gets no data.
 */
package com.evvelin.senanlat;

final class Audio227654Closure18
implements Runnable {
    final AudioItem item;
    final Audio227654 activity;
    
    Audio227654Closure18(Audio227654 audio227654, AudioItem audioItem) {
        this.activity = audio227654;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio227654.clearTrackInfoItem(this.activity);
        Audio227654.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio227654.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
