package com.evvelin.senanlat;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

// ID3 tags of a track (artist, album, year), read by AssetTrackInfoTask and FileTrackInfoTask.
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // The tags of the retriever's data source, or null when it has none.
    static TrackInfo from(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album) && TextUtils.isEmpty(year)) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
