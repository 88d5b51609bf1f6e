/*
 * Passes the result of a track-info fetch to the activity: a successful fetch is shown through
 * Audio227702.showStreamInfo for the stored audio item, and an error may record the returned HTML
 * on the activity.
 */
package com.evvelin.senanlat;

final class Audio227702Closure16 implements TrackInfoFetcher.FetchCallback {

    final Audio227702 activity;
    final AudioItem audioItem;
    Audio227702Closure16(Audio227702 activity,
            AudioItem audioItem
    ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFetched(
            final TrackInfo2 trackInfo
    ) {
        Audio227702.showStreamInfo(activity, audioItem, trackInfo);
    }

    @Override
    public final void onError(
            String html,
            int errorCode
    ) {
        // keep the returned text for these two codes only
        switch (errorCode) {
            // Any other code leaves lastBadHtml as it was.
            case -3:
            case -1:
                activity.lastBadHtml =
                    html;
                break;

            default:
                break;
        }
    }
}
