/*
 * IntentService that loads a saved cache map on its worker thread and answers with one broadcast.
 * LOADED carries the map as a parcel, CANCELLED is sent for a missing file name, and ERROR for a
 * file that cannot be read or parsed. Every reply carries the file name, so receivers can match it
 * to their request.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Reads the AudioCacheMap saved by AudioCacheSaver under FILENAME; no file yet gives an empty map.
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.ringtonesnokia3310.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            broadcast("CANCELLED", fileName);
            return;
        }
        AudioCacheMap map;
        // A file that was never written is not an error; it yields a map with no entries, so the
        // first run starts empty.
        if (!getFileStreamPath(fileName).exists()) {
            map = new AudioCacheMap();
        } else {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(openFileInput(fileName)))) {
                map = AudioCacheMap.readFrom(in);
            } catch (IOException | IllegalArgumentException e) {
                broadcast("ERROR", fileName);
                return;
            }
        }
        Intent loaded = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(PREFIX + "extra.FILENAME", fileName);
        loaded.putExtra(PREFIX + "extra.AUDIO_CACHE", map);
        sendBroadcast(loaded);
    }

    private void broadcast(String name, String fileName) {
        Intent result = new Intent(PREFIX + "AudioCacheLoader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
