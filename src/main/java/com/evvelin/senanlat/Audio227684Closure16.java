/*
 * Callback for a track info fetch on one audio item. On success it forwards the info to the
 * activity's static showStreamInfo. On error it keeps the html argument in the activity's
 * lastHtmlUrl for stream ids -3 and -1, and ignores every other id.
 */
package com.evvelin.senanlat;

/**
 * Receives the track info fetched for an audio item.
 */
final class Audio227684Closure16 implements TrackInfoFetcher.FetchCallback {
    final Audio227684 activity;
    final AudioItem audioItem;

    Audio227684Closure16(Audio227684 audio227684, AudioItem audioItem) {
        this.activity = audio227684;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo2) {
        // The activity and item are captured at construction, so the result goes to the item that
        // requested it.
        Audio227684.showStreamInfo(this.activity, this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(String html, int streamId) {
        switch (streamId) {
            case -3:
            case -1:
                this.activity.lastHtmlUrl = html;
                return;
            default:
                return;
        }
    }
}
