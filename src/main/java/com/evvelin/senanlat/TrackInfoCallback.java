package com.evvelin.senanlat;

// Result of AssetTrackInfoTask / FileTrackInfoTask, on the UI thread; info is null when there are no tags.
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
