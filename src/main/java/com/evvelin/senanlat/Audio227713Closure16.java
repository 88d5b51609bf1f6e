/*
 * Fetch callback for one item: a successful fetch is passed to Audio227713.showStreamInfo, and on
 * error the returned page is stored in activity.lastBadHtml for codes -3 and -1 only.
 */
package com.evvelin.senanlat;

final class Audio227713Closure16 implements TrackInfoFetcher.FetchCallback
{
	final Audio227713 activity;
	final AudioItem item;
		
	Audio227713Closure16(Audio227713 activity, AudioItem item)
	{
		super();
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 trackInfo)
	{		
		Audio227713.showStreamInfo(activity, item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int htmlCode)
	{
		switch(htmlCode)
		{
			//keep the returned page only for these two failure codes
			case -3:
			case -1:
				activity.lastBadHtml = html;
				
				break;
		}
	}
}
