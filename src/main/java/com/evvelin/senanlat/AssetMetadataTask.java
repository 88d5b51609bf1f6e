package com.evvelin.senanlat;

// Alias of AssetTrackInfoTask (variant name kept by some sections).
class AssetMetadataTask extends AssetTrackInfoTask {
    AssetMetadataTask(TrackInfoCallback cb) {
        super(cb);
    }
}
