/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * blanking artist, album, year and shoutcast. It first dismisses dialog 3 and clears the stored
 * item and task, as the info callback does on success.
 */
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
    Audio227711.clearTrackInfoItem(this.activity);

    Audio227711.clearTrackInfoTask(this.activity);

    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio227711.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
