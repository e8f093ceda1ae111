/*
 * Gives the cache and download services a cancelled flag that onDestroy raises for work still
 * running, a shared foreground notification, and local broadcasts that carry the request's extras.
 */
package com.velsafen.french.lessons;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService whose work ends as cancelled when the service is stopped while it works, and
 * that can go into the foreground with the audio download notification.
 */
abstract class CancellableIntentService extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread; it is never reset.
     */
    volatile boolean cancelled;

    CancellableIntentService(String name) {
        super(name);
    }

    /** A service started with startForegroundService must go into the foreground while it works. */
    void startForeground() {
        // Every service that calls this uses the same notification id, so one running service's
        // notification replaces another's.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /** Broadcasts *action* within the app, with the extras of *extras*. */
    void broadcast(String action, Intent extras) {
        Intent bintent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of a broadcast has
        // to be in the filter for it to match.
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
