/*
 * Runnable that closes dialog 3, clears the activity's stored track-info item and task, sets the
 * track-info fields, and opens dialog 2.
 */
package com.evvelin.senanlat;

final class Audio227702Closure18 implements Runnable {

    final Audio227702 activity;
    final AudioItem audioItem;
    Audio227702Closure18(Audio227702 activity,
            AudioItem audioItem
    ) {
        this.activity =
            activity;
        this.audioItem =
            audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Audio227702.clearTrackInfoItem(activity);
        Audio227702.clearTrackInfoTask(activity);

        // no tag info: show only the item's own title and description
        activity.trackInfoTitle =
            audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription =
            audioItem.description;

        Audio227702.resetTrackInfoScroll(activity);
        // showingTrackInfo is set before showDialog(2), the same order used when a result arrives.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
