/*
 * Callback for one item's HTML info fetch: a result goes to Audio227688.showStreamInfo, and the
 * error text is kept in lastBadHtml only for error codes -3 and -1.
 */
package com.evvelin.senanlat;

final class Audio227688Closure16 implements HtmlInfoTask.FetchCallback {

    final Audio227688 outer;
    final AudioItem item;

    Audio227688Closure16(Audio227688 audio227688, AudioItem audioitem) {
		this.outer = audio227688;
		this.item = audioitem;
	}

	@Override
	public final void onFetched(TrackInfo2 trackinfo2) {
        Audio227688.showStreamInfo(outer, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
