/*
 * Callback that receives a TrackInfo lookup result and shows it. It removes dialog 3, fills the
 * owner's fields with the item's title and description and with the artist, album and year from
 * the result, resets the scroll, sets the showing flag, clears the pending item and task, and then
 * shows dialog 2.
 */
package com.evvelin.senanlat;

final class TrackInfoReadyListener implements TrackInfoCallback {

    final Audio227693 owner;
    final AudioItem item;

    TrackInfoReadyListener(final Audio227693 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio227693.clearTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left as empty
        // strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio227693.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio227693.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
