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
        Audio227693.access$5100(owner);
        Audio227693.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio227693.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
