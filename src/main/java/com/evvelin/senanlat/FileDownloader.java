/*
 * Downloads files on the IntentService worker thread, one intent after another, and reports by
 * broadcast. It sends DOWNLOADING once the response is accepted, then one of DOWNLOADED, CANCELLED
 * or ERROR, each with FROM_URI. Cancelling goes through a shared set of URIs: onStartCommand adds
 * a URI as soon as CANCEL arrives, and the worker takes it out before starting, between chunks, or
 * when the queued CANCEL is handled. Data goes to a ".part" file that replaces the target only
 * after the whole body is read.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time; action CANCEL stops the download of FROM_URI.
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.ringtonesnokia3310.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    // URIs whose download is to stop; set on the main thread, read by the worker.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL must reach the running download, so it is flagged here before it is queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it was meant for has already ended (or never came).
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        // Example: a download is queued, then CANCEL arrives before it runs. Its flag is taken
        // here and CANCELLED is sent, and the later CANCEL intent finds nothing left to remove.
        if (cancelled.remove(fromUri)) {
            broadcastCancelled(fromUri);
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as downloaded without any request unless OVERWRITE is
        // true.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx codes pass; 404, for example, gives "HTTP 404" followed by the server's
            // reason text.
            if (code / 100 != 2) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Only the media type is compared, ignoring case and parameters: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg" and is checked against each refused type.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String r : refused) {
                    if (mime.equals(r.toLowerCase(Locale.ROOT))) {
                        broadcastError(fromUri, "Unacceptable content type " + mime);
                        return;
                    }
                }
            }
            Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra(PREFIX + "extra.FROM_URI", fromUri);
            downloading.putExtra(PREFIX + "extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked once per chunk of up to 8192 bytes, so a cancel takes
                    // effect when the next read returns. Taking the flag here leaves nothing for
                    // the later CANCEL intent to do.
                    if (cancelled.remove(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            if (stopped) {
                part.delete();
                broadcastCancelled(fromUri);
                return;
            }
            // File.renameTo's behaviour toward an existing destination depends on the platform, so
            // the old target is deleted first.
            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(fromUri, "Unable to write " + toPath);
                return;
            }
            broadcastDownloaded(fromUri, toPath, autoPlay);
        } catch (Exception e) {
            // Any failure, whether network, file or URL, removes the partial file and sends the
            // exception's toString as the message.
            part.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            // The finally block also runs on the early returns above, so every path that opened a
            // connection disconnects it.
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        downloaded.putExtra(PREFIX + "extra.TO_PATH", toPath);
        // AUTOPLAY is echoed back unchanged, so the receiver can decide whether to play the
        // finished file.
        downloaded.putExtra(PREFIX + "extra.AUTOPLAY", autoPlay);
        sendBroadcast(downloaded);
    }

    private void broadcastCancelled(String fromUri) {
        Intent cancelledIntent = new Intent(BROADCAST + "CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent error = new Intent(BROADCAST + "ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}
