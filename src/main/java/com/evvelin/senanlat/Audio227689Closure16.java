package com.evvelin.senanlat;

final class Audio227689Closure16
  implements HtmlInfoTask.FetchCallback
{
  final Audio227689 audio;
  final AudioItem track;

  Audio227689Closure16(Audio227689 paramAudio227689, AudioItem paramAudioItem)
  {
    this.audio = paramAudio227689;
    this.track = paramAudioItem;
  }
  
  @Override
  public final void onFetched(TrackInfo2 paramTrackInfo2)
  {
    Audio227689.showStreamInfo(this.audio, this.track, paramTrackInfo2);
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
      this.audio.lastHtml = paramString;
    }
  }
}
