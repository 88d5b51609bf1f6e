/*
 * Reads a track's tags off the main thread: doInBackground points a MediaMetadataRetriever at the
 * asset's byte range and builds a TrackInfo. onPostExecute then passes that result, or null when
 * reading failed, to the callback on the main thread.
 */
package com.evvelin.senanlat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the ID3 tags of an asset track from its descriptor (which it closes).
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's range of the underlying file, so
            // only this track is read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read yields null, which the callback receives as "no
            // tags".
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
