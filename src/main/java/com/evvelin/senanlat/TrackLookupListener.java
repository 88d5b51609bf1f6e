/*
 * Callback for TrackInfoFetcher2. On success it passes the item and the result to
 * Audio227693.showStreamInfo. On error codes -3 and -1 it stores the raw result text in
 * lastBadHtml.
 */
package com.evvelin.senanlat;

final class TrackLookupListener implements TrackInfoFetcher2.FetchCallback {

    final Audio227693 owner;
    final AudioItem item;

    TrackLookupListener(final Audio227693 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onFetched(final TrackInfo2 trackInfo) {
        Audio227693.showStreamInfo(owner, item, trackInfo);
    }

    @Override
    public final void onError(final String resultBuffer, final int error) {
        // Any other error code leaves lastBadHtml unchanged and shows nothing.
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = resultBuffer;
                break;
            default:
                break;
        }
    }
}
