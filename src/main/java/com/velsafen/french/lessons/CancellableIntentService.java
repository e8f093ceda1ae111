package com.velsafen.french.lessons;

import android.app.IntentService;

/**
 * An IntentService whose work ends as cancelled when the service is stopped while it works.
 */
abstract class CancellableIntentService extends IntentService {

    volatile boolean cancelled;

    CancellableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
