/*
 * Relays an HtmlInfoTask fetch result for the captured item to Audio227708.showStreamInfo.
 */
package com.evvelin.senanlat;

final class Audio227708Closure16 implements HtmlInfoTask.FetchCallback
{
	Audio227708Closure16(Audio227708 activity, AudioItem paramAudioItem){owner = activity;item = paramAudioItem;}

	@Override
	public final void onFetched(TrackInfo2 trackInfo)
	{
		Audio227708.showStreamInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 store the message in owner.lastBadHtml; any other code is
		// ignored.
		switch (paramInt)
		{
		default:
			return;
		case -3:
		case -1:
			owner.lastBadHtml = paramString;
		}
	}

	final Audio227708 owner;
	final AudioItem item;
}
