/*
 * Callback that, when track details arrive, removes dialog 3, refills the Audio227707 track-info
 * fields from the item and the details, and then shows dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227707Closure17 implements InfoCallback {
	final Audio227707 audio;
	final AudioItem item;

	Audio227707Closure17(Audio227707 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		audio.removeDialog(3);

		Audio227707.clearTrackInfoItem(audio);
		audio.trackInfoTitle = item.title;

		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			// With no details, artist, album and year are set to empty strings rather than left
			// unset.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio227707.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio227707.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
