/*
 * Reads the private JSON cache file named by the FILENAME extra into the AudioCacheMap that
 * AudioCacheService holds under that name, then broadcasts the outcome locally with the request's
 * extras attached.
 */
package com.velsafen.french.lessons;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fills the map registered under FILENAME (registering one where none is) from the app's private
 * file of that name, and answers LOADED, FILE_NOT_FOUND, CANCELLED (when stopped while it works)
 * or ERROR, with the extras that it was given.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
        String result;
        // A map is registered before reading, so later getCache calls for this name return it even
        // when the file is missing or unreadable, and a newly created one then stays empty.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            AudioCacheService.registerCache(filename, cache);
        }
        try {
            cache.load(getFileStreamPath(filename));
            // Cancellation is checked only after load returns, so a stop during reading still
            // fills the map and only the reported result changes.
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        broadcast("com.velsafen.french.lessons.AudioCacheLoader.broadcast." + result, intent);
    }
}
