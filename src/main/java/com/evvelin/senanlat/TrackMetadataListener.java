package com.evvelin.senanlat;

// Alias of TrackInfoCallback (variant name kept by some sections).
interface TrackMetadataListener extends TrackInfoCallback {
}
