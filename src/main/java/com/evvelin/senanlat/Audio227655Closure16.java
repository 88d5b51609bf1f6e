/*
 * Hands a fetched track info result, with the stored activity and item, to
 * Audio227655.showStreamInfo; on some fetch errors it keeps the returned HTML on the activity.
 */
package com.evvelin.senanlat;

// Receives the result of fetching the track info of an item.
final class Audio227655Closure16 implements TrackInfoFetcher.FetchCallback {
    final Audio227655 activity;
    final AudioItem item;

    Audio227655Closure16(Audio227655 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 result) {
        Audio227655.showStreamInfo(activity, item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the html in activity.lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
