/*
 * Marks one cache key as downloaded in a named cache file and saves that file, working on the
 * registered map where there is one and otherwise on a temporary map read from disk. It runs in
 * the foreground and broadcasts the outcome with the request's extras.
 */
package com.velsafen.french.lessons;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: on SET_DOWNLOADED
 * it marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map where
 * there is one, else the map read from the file), saves the file, and answers SAVED, CANCELLED
 * (when stopped while it works) or ERROR with the extras that it was given.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.velsafen.french.lessons.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions end here without going into the foreground or broadcasting.
            return;
        }
        startForeground();
        String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velsafen.french.lessons.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // This map is never registered, so the update reaches others only through the file
                // saved below; a file with more records than the default cap loses the least
                // recently used ones, and their files, on load.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // setItemFlag has already created the record if it was missing, so getItem returns the
            // live record and this path is stored in the map.
            cache.getItem(key).path = intent.getStringExtra("com.velsafen.french.lessons.extra.PATH");
            cache.save(file);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        broadcast("com.velsafen.french.lessons.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
