/*
 * Listener for a track-info download: a fetched result goes with the item to
 * Audio227691.showStreamInfo, and failure codes -3 and -1 keep the received response on the
 * activity.
 */
package com.evvelin.senanlat;

final class Audio227691Closure16 implements TrackInfoFetcher.DownloadListener {

    private final Audio227691 activity;
    private final AudioItem item;

	Audio227691Closure16(Audio227691 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 trackinfo) {
        Audio227691.showStreamInfo(activity, item, trackinfo);
    }

    @Override
    public final void onError(String response, int code) {
        // keep the received response for these result codes
        switch (code) {

        case -3: 
        case -1: 
            activity.lastBadHtml = response;
            break;
        }
    }

}
