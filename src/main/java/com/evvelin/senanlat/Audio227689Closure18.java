/*
 * Same dialog swap as the info callback, but with no fetched info: only the title and description
 * come from the track, and the artist, album, year and shoutcast fields are left empty.
 */
package com.evvelin.senanlat;

final class Audio227689Closure18
  implements Runnable
{
  final Audio227689 audio;
  final AudioItem track;

  Audio227689Closure18(Audio227689 audio, AudioItem paramAudioItem)
  {
    this.audio = audio;
    this.track = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio227689.clearTrackInfoItem(this.audio);
    Audio227689.clearTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.track.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    Audio227689.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
