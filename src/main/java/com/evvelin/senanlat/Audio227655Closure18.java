/*
 * Fills the activity's track info fields for an item without any tags. Title and description come
 * from the item, every other field becomes an empty string, and dialog 2 is shown once dialog 3 is
 * removed.
 */
package com.evvelin.senanlat;

// Shows the track info dialog with only the title and description of the item.
final class Audio227655Closure18 implements Runnable {
    final Audio227655 activity;
    final AudioItem item;

    Audio227655Closure18(Audio227655 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio227655.clearTrackInfoItem(activity);
        Audio227655.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio227655.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Runs last, after every field and showingTrackInfo have been set.
        activity.showDialog(2);
    }
}
