package com.evvelin.senanlat;

final class Audio227711Closure18
  implements Runnable
{
  final Audio227711 activity;
  final AudioItem item;

  Audio227711Closure18(Audio227711 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio227711.access$5100(this.activity);

    Audio227711.access$5300(this.activity);

    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio227711.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
