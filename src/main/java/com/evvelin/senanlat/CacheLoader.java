/*
 * Per-URI cache state: setters record progress, status, file path and the downloaded flag, and
 * getters read them back. getCacheDirPath and getTempPath say where downloaded files go.
 */
package com.evvelin.senanlat;

// The audio cache: one CacheItem per remote URI.
public interface CacheLoader {
    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setStatusListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean isCached(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getTempPath(String fromUri);
}
