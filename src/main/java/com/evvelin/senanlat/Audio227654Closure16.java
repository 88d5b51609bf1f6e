/*
 * Fetch callback bound to one activity and one audio item: a successful fetch passes the track
 * info to Audio227654.showStreamInfo. An error with code -1 or -3 stores the returned HTML in the
 * activity's lastBadHtml, and any other code is ignored.
 */
package com.evvelin.senanlat;

final class Audio227654Closure16
implements HtmlInfoTask.FetchCallback {
    final AudioItem item;
    final Audio227654 activity;
    
    Audio227654Closure16(Audio227654 audio227654, AudioItem audioItem) {
        this.activity = audio227654;
        this.item = audioItem;
    }
    
    @Override
    public final void onFetched(TrackInfo2 trackInfo2) {
        Audio227654.showStreamInfo(this.activity, this.item, trackInfo2);
    }
    
    @Override
    public final void onError(String html, int code) {
        switch(code) {
        	default: 
        	{
        		break;
        	}
            case -1: 
            case -3: 
            {
                this.activity.lastBadHtml = html;
                break;
            }
        }
    }
}
