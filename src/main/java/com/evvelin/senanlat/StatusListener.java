/*
 * Receives a URI and the new CacheItem.CacheState reported for it.
 */
package com.evvelin.senanlat;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
