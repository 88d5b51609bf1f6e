package com.evvelin.senanlat;

import android.os.Environment;

public class CacheSettings {
    CacheSettings() {
    }

    // The cache lives on external storage (AudioCacheMap.getCacheDirPath).
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // There is no setting for it: queued downloads are always resumed.
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
