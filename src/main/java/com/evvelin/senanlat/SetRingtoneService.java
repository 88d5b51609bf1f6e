/*
 * Runs on IntentService's worker thread, one intent at a time, in the order they arrive. It reads
 * an AudioItem, its asset folder and a RingtoneManager type from the extras, then copies the
 * track's bytes into the matching public directory. It registers the copy in MediaStore with the
 * matching IS_ flag and makes it the system default for that type. The outcome is reported only by
 * broadcast: RINGTONE_SET on success, ERROR with the exception message otherwise.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track to the public sounds folder and makes it the default ringtone, notification or alarm sound.
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action is built on this prefix, so senders and receivers must use
     * the same strings.
     */
    private static final String PREFIX = "com.example.ringtonesnokia3310.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone. Any value other than NOTIFICATION or ALARM also
        // takes the ringtone branch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String directory;
            String flag;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked. If the directory cannot be created, the
            // FileOutputStream in copy fails with an IOException, which is reported as ERROR.
            dir.mkdirs();
            // Example: uri "tones/ring.mp3" gives "ring.mp3". A second track with the same last
            // segment overwrites the earlier copy.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(flag, true);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Replace the entry left by an earlier copy of the same file
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            // A null insert result is turned into an IOException, so it reaches the error
            // broadcast like a copy failure.
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("The media store did not accept " + path);
            }
            // Without permission to write system settings this throws SecurityException. Being a
            // RuntimeException, it is caught and broadcast as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(BROADCAST_ERROR);
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }

    /**
     * An asset is looked up under its folder; for example, folder "tones" and uri "ring.mp3" open
     * "tones/ring.mp3". Any other uri containing "://" is opened as a URL, and the rest as a file
     * path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.uri.contains("://")) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, File file) throws IOException {
        // The input is declared first, so it is closed even when the output file cannot be
        // created. The caller hands ownership of the stream to this method.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
