/*
 * Shows track info for an item without a lookup: only title and description come from the item,
 * the other fields are blanked, and dialog 2 replaces dialog 3.
 */
package com.evvelin.senanlat;

final class Audio227688Closure18 implements Runnable {

    final Audio227688 outer;
    final AudioItem item;

    Audio227688Closure18(Audio227688 audio227688, AudioItem audioitem) {
		this.outer = audio227688;
		this.item = audioitem;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Audio227688.clearTrackInfoItem(outer);
        Audio227688.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227688.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
