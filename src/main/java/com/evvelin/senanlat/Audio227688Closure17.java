/*
 * Fills the outer screen's track-info fields for one item from a lookup result, then replaces
 * dialog 3 with dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227688Closure17 implements TrackInfoCallback {

    final Audio227688 outer;
    final AudioItem item;

    Audio227688Closure17(Audio227688 audio227688, AudioItem audioitem) {
		this.outer = audio227688;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio227688.clearTrackInfoItem(outer);
        // Title and description always come from the item, not from the lookup result.
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227688.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio227688.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
