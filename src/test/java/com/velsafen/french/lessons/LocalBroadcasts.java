/*
 * Gives tests a live list of the local broadcasts whose action is the prefix joined to one of the
 * given names. It resets the support library's shared manager, registers one receiver on a new
 * manager for the context, and returns the list that receiver appends to.
 */
package com.velsafen.french.lessons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts *prefix* + each of *names* that the app sends. */
final class LocalBroadcasts {

    static List<Intent> record(Context context, String prefix, String... names) {
        // The support library keeps one LocalBroadcastManager for the process; each test's
        // application gets its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A copy-on-write list lets a test index or iterate it while the receiver appends, without
        // a ConcurrentModificationException.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list starts empty. Broadcasts reach it only when the main looper runs, so callers
        // idle the looper before reading.
        return received;
    }
}
