/*
 * Handles a track-info result for one audio item. It closes dialog 3, refills the activity's
 * trackInfo fields from the item and the result, then opens dialog 2 with showingTrackInfo already
 * true.
 */
package com.evvelin.senanlat;

final class Audio227702Closure17 implements TrackInfoCallback {

    final Audio227702 activity;
    final AudioItem audioItem;
    Audio227702Closure17(Audio227702 activity,
            AudioItem audioItem
    ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo
    ) {
        activity.removeDialog(3);

        Audio227702.
            clearTrackInfoItem(activity);

        // update trackInfo... class members
        activity.trackInfoTitle =
            audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (trackInfo != null) {
            activity.trackInfoArtist =
                trackInfo.artist;
            activity.trackInfoAlbum =
                trackInfo.album;
            activity.trackInfoYear =
                trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked in both branches, since the result supplies nothing for
        // it here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription =
            audioItem.description;

        Audio227702.
            resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio227702.
            clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
