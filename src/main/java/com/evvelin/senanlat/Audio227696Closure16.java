/*
 * Callback that ties an activity to an audio item: a fetched result is passed to
 * Audio227696.showStreamInfo, and error codes -3 and -1 store the returned HTML on the activity.
 */
package com.evvelin.senanlat;

final class Audio227696Closure16 implements TrackInfoFetcher.Callback {
	
	final Audio227696 activity;
	final AudioItem item;

	Audio227696Closure16(Audio227696 audio227696, AudioItem audioitem) {
		super();
		activity = audio227696;
		item = audioitem;
	}

	@Override
	public final void onFetched(TrackInfo2 trackInfo) {
		
		Audio227696.showStreamInfo(activity, item, trackInfo);
	}

    @Override
    public final void onError(String html, int code) {
    	
        switch (code) {
        
	        case -3:
	        case -1:
	            activity.lastBadHtml = html;
	            return;

	        // Every other error code is ignored.
	        default:
	        	break;
        }
    }
}
