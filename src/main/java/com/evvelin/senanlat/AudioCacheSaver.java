/*
 * Saves a cache map, received as a parcel extra, on the IntentService worker thread and reports by
 * broadcast. It sends CANCELLED when the file name or map is missing, ERROR when writing fails,
 * otherwise SAVED, each with the file name. The format is AudioCacheMap.writeTo, which
 * AudioCacheLoader reads back.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Writes the AudioCacheMap of extra AUDIO_CACHE to the app-private file FILENAME.
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.ringtonesnokia3310.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        if (fileName == null || fileName.length() == 0 || map == null) {
            broadcast("CANCELLED", fileName);
            return;
        }
        // MODE_PRIVATE replaces any earlier file. try-with-resources flushes the buffer on close,
        // and a failure during that close is caught as ERROR too.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            map.writeTo(out);
        } catch (IOException e) {
            broadcast("ERROR", fileName);
            return;
        }
        broadcast("SAVED", fileName);
    }

    private void broadcast(String name, String fileName) {
        Intent result = new Intent(PREFIX + "AudioCacheSaver.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
