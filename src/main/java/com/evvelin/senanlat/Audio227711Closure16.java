/*
 * Forwards an HTML info fetch result for one item to the activity: a fetched TrackInfo2 goes to
 * showStreamInfo, and error codes -3 and -1 store the message in lastBadHtml.
 */
package com.evvelin.senanlat;

final class Audio227711Closure16
  implements HtmlInfoTask.FetchCallback
{
  final Audio227711 activity;
  final AudioItem item;

  Audio227711Closure16(Audio227711 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFetched(TrackInfo2 trackInfo2)
  {
    Audio227711.showStreamInfo(this.activity, this.item, trackInfo2);
  }

  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    // Any other error code is ignored.
    switch (errorCode)
    {
    case -3:
    case -1:
    	this.activity.lastBadHtml = errorMessage;
    }
  }
}
