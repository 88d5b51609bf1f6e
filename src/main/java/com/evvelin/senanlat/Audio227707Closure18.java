/*
 * Runnable that removes dialog 3, fills the Audio227707 track-info fields from the item alone with
 * empty artist, album, year and shoutcast values, and then shows dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227707Closure18 implements Runnable {
	final Audio227707 audio;
	final AudioItem item;

	Audio227707Closure18(Audio227707 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio227707.clearTrackInfoItem(audio);
		Audio227707.clearTrackInfoTask(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio227707.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
