/*
 * Fetch callback that passes a fetched result to Audio227687.showStreamInfo for its item.
 */
package com.evvelin.senanlat;

final class Audio227687Closure16 implements TrackFetcher.FetchCallback {
	final Audio227687 activity;
	final AudioItem item;
	Audio227687Closure16(Audio227687 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onFetched(final TrackInfo2 result) {
		Audio227687.showStreamInfo(activity, item, result);
	}
	@Override
	public final void onError(String rawData, int code) {
		// Only codes -1 and -3 keep the raw data in lastBadHtml, and all other codes are ignored.
		switch (code) {
		case -1:
		case -3:
			activity.lastBadHtml = rawData;
			break;
		}
	}
}
