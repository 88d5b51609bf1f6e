package com.evvelin.senanlat;

final class Audio227707Closure16 implements TrackInfoFetcher.DownloadListener {
	final Audio227707 audio;
	final AudioItem item;

	Audio227707Closure16(Audio227707 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/** Called when the track info has been successfully fetched. */
	@Override
	public final void onFetched(TrackInfo2 info) {
		Audio227707.showStreamInfo(audio, item, info);
	}

	/** Called when fetching the track info fails. */
	@Override
	public final void onError(String html, int errorType) {
		// Only error types -1 and -3 keep the returned HTML in lastMetadataHtml; all other errors
		// are ignored.
		switch (errorType) {
		case -1:
		case -3:
			audio.lastMetadataHtml = html;
			break;
		default:
			break;
		}
	}
}
