/*
 * Declares the callback that AudioCacheMap.setItemStatus calls with an item's key and new status.
 */
package com.velsafen.french.lessons;

/**
 * What owns an AudioCacheMap and hears of its items' status changes.
 */
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
