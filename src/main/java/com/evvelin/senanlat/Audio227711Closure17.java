/*
 * Callback that fills the activity's track-info fields for one item, then dismisses dialog 3 and
 * shows dialog 2. Title and description come from the item; artist, album and year come from the
 * received info or are blanked when it is null, and the shoutcast field is always cleared.
 */
package com.evvelin.senanlat;

final class Audio227711Closure17
  implements TrackInfoCallback
{
  final Audio227711 activity;
  final AudioItem item;

  Audio227711Closure17(Audio227711 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio227711.clearTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio227711.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    // The pending task reference is cleared before the dialog opens.
    Audio227711.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
