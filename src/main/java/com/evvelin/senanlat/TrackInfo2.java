package com.evvelin.senanlat;

// Shoutcast stream status, the values of the server's 7.html page.
public final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String description;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    // The shared "no data" object; callers compare it by identity.
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    // The current song title ("" if none).
    public String getDescription() {
        return description;
    }
}
