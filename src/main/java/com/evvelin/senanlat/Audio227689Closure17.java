/*
 * Fills the activity's track-info fields from the captured track and the returned info, using
 * empty strings when the info is null, then swaps dialog 3 for dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227689Closure17
  implements TrackInfoCallback
{
  final Audio227689 audio;
  final AudioItem track;

  Audio227689Closure17(Audio227689 audio, AudioItem paramAudioItem)
  {
    this.audio = audio;
    this.track = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    // The old item is cleared before the fields are set, and the task is cleared before the dialog
    // is shown.
    Audio227689.clearTrackInfoItem(this.audio);
    this.audio.trackInfoTitle = this.track.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    Audio227689.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    Audio227689.clearTrackInfoTask(this.audio);
    this.audio.showDialog(2);
  }
}
