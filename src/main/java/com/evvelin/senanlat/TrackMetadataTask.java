package com.evvelin.senanlat;

// Alias of FileTrackInfoTask (variant name kept by some sections).
class TrackMetadataTask extends FileTrackInfoTask {
    TrackMetadataTask(TrackInfoCallback cb) {
        super(cb);
    }
}
