package com.evvelin.senanlat;

// One entry of the audio cache; parcelled and saved by AudioCacheMap.
public final class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
