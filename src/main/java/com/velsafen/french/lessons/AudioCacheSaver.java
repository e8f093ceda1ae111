/*
 * Writes the AudioCacheMap that AudioCacheService holds under the FILENAME extra to the app's
 * private file of that name while running in the foreground, then broadcasts the outcome with the
 * request's extras.
 */
package com.velsafen.french.lessons;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and answers SAVED, CANCELLED (when stopped while it works) or ERROR.
 */
public class AudioCacheSaver extends CancellableIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
        // ERROR stays the result both when no map is registered and when the write fails.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                // The file is written in full before cancellation is checked.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        broadcast("com.velsafen.french.lessons.AudioCacheSaver.broadcast." + result, intent);
        stopForeground(true);
    }
}
