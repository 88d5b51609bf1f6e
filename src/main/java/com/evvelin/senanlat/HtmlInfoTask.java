package com.evvelin.senanlat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the Shoutcast status page (7.html) of a live stream's URL.
public class HtmlInfoTask extends TrackInfoTask<String, TrackInfo2> {

    // Both are called on the UI thread: on a bad page onError(url, code) then onFetched(TrackInfo2.empty()).
    public interface FetchCallback {
        void onFetched(TrackInfo2 info);

        // code -1: I/O or HTTP failure, -3: page not parseable; html is the stream URL given to execute.
        void onError(String html, int code);
    }

    private final FetchCallback callback;
    private String url;
    private int errorCode;

    public HtmlInfoTask(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        TrackInfo2 info = parse(page);
        if (info == null) {
            errorCode = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            callback.onError(url, errorCode);
            info = TrackInfo2.empty();
        }
        callback.onFetched(info);
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Shoutcast v1 sends the stream instead of the page to non-browser clients
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // Body: current listeners, status, peak, max, unique listeners, bitrate, song title (may contain commas).
    private static TrackInfo2 parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
