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

		Audio227707.access$5100(audio);
		Audio227707.access$5300(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio227707.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
