/*
 * Callback for a track's stream-info fetch: a result goes to Audio227689.showStreamInfo for the
 * captured track, while the message from error codes -3 and -1 is kept in lastHtml.
 */
package com.evvelin.senanlat;

final class Audio227689Closure16
  implements HtmlInfoTask.FetchCallback
{
  final Audio227689 audio;
  final AudioItem track;

  Audio227689Closure16(Audio227689 audio, AudioItem paramAudioItem)
  {
    this.audio = audio;
    this.track = paramAudioItem;
  }
  
  @Override
  public final void onFetched(TrackInfo2 trackInfo)
  {
    Audio227689.showStreamInfo(this.audio, this.track, trackInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Any code other than -3 or -1 is ignored. Those two fall through to the same store of the
    // message.
    switch (paramInt)
    {
    default: 
      return;
    case -3: 
    case -1: 
      this.audio.lastHtml = paramString;
    }
  }
}
