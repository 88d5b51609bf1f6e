/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and the shoutcast field; it takes the same steps as Closure17, without fetched details.
 */
package com.evvelin.senanlat;

final class Audio227691Closure18 implements Runnable {
    private final Audio227691 activity;
    private final AudioItem item;

    Audio227691Closure18(Audio227691 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio227691.clearTrackInfoItem(activity);
        Audio227691.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio227691.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
