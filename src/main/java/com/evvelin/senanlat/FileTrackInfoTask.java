/*
 * Reads a track's metadata with MediaMetadataRetriever in doInBackground and hands the result to
 * the callback from onPostExecute. A source that cannot be read gives null, and the callback
 * receives that null as is.
 */
package com.evvelin.senanlat;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the ID3 tags of a track given by a local path or a remote URL.
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources use the overload that takes a headers map, passed here empty. Any
            // other string is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on success and failure alike, so its native resources are
            // always freed.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
