/*
 * Holds one cache record's fields, package-private so AudioCacheMap and the cache services read
 * and change them directly.
 */
package com.velsafen.french.lessons;

/**
 * One audio file of an AudioCacheMap: its size, status, whether it is downloaded, and where it
 * is, or is being, downloaded to.
 */
public class CacheItem {

    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    int size;
    Status status = Status.READY;
    boolean downloaded;
    /**
     * An empty path makes AudioCacheMap.pathOf fall back to a name derived from the key.
     */
    String path = "";
    String tempPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
