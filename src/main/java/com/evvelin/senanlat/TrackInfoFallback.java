/*
 * Runnable that shows the track-info dialog using only the AudioItem's title and description, with
 * the artist, album, year and shoutcast fields blanked. It first removes dialog 3 and clears the
 * owner's pending item and task.
 */
package com.evvelin.senanlat;

final class TrackInfoFallback implements Runnable {

    final Audio227693 owner;
    final AudioItem item;

    TrackInfoFallback(final Audio227693 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio227693.clearTrackInfoItem(owner);
        Audio227693.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio227693.resetTrackInfoScroll(owner);
        // The flag is set before showDialog, so the dialog sees that track info is being shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
