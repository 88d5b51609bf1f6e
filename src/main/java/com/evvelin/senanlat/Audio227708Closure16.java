package com.evvelin.senanlat;

final class Audio227708Closure16 implements HtmlInfoTask.FetchCallback
{
	Audio227708Closure16(Audio227708 paramAudio227708, AudioItem paramAudioItem){owner = paramAudio227708;item = paramAudioItem;}

	@Override
	public final void onFetched(TrackInfo2 paramTrackInfo2)
	{
		Audio227708.showStreamInfo(owner, item, paramTrackInfo2);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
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
