/*
 * Keeps the live map of downloaded lesson audio items, starts the download, load and save
 * services, and reacts to their local broadcasts. Requests come in as onStartCommand actions or as
 * direct calls through the binder. downloadItem marks an item queued, raises the foreground
 * notification, bumps activeDownloads and records the key as pending. The downloader and updater
 * receivers then update the item, fire any autoplay intent and release that count. When the count
 * reaches zero, the map is saved if lastChangeTime is newer than lastSaveTime. A static registry
 * keyed by filename lets loaded maps be found, switched to or merged into the live one.
 */
package com.velsafen.french.lessons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public CacheManager accessors below read or write the live cache and return "", false or
 * CacheItem.empty() when it is null, which is the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements CacheManager {

    // ------------------------------------ Constants ------------------------------------

    static int defaultCacheSize() { return 1024; }

    // ------------------------------------ Variables ------------------------------------
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or "" when none. The saver receiver ignores
     * results for any other name, and startSaver refuses to start a second save of this same name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose plain load is in flight, or "" when none. startLoader drops a repeat
     * request for this name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results count only
     * when they match it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every broadcast this service sends or receives goes through this in-process manager.
     */
    LocalBroadcastManager localBroadcastManager;
    private CacheManager.StatusListener listener;
    /**
     * Count of foreground holds: showForegroundNotification adds one, and each releasing download
     * result takes one away. It is clamped at 0, and reaching 0 triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * File to load once the running save finishes; "" means none. It is cleared when that load is
     * started, either by startLoader or by the saver receiver.
     */
    private String queuedFilename;
    /**
     * Keys whose download result is still awaited. The field is reset to null when the last key is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * lastChangeTime is set by any status change or load; lastSaveTime moves only on a confirmed
     * save. Example: a change at 100, a save started at 200 and a change at 250 leave lastSaveTime
     * at 200 after SAVED, so 250 > 200 still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the current save was started; copied into lastSaveTime when that save is confirmed.
     */
    private long saveStartTime;
    /**
     * Registry shared by every instance of the service and created lazily by registerCache; it
     * stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * File whose map is the live cache; "" after onCreate. downloadItem stamps it on each download
     * so that results can be matched back to it.
     */
    String currentFilename;

    /**
     * Both listeners are built once in onCreate and attached to whichever map becomes live, so
     * status changes and deletes on that map reach this service.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    private CacheManager.StatusListener statusListener;
    /**
     * Live map used by all item methods; it is null only after onDestroy.
     */
    AudioCacheMap cache;

    // ------------------------------------ Classes ------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on saver results for savingFilename. Each outcome clears savingFilename and
         * then starts any queued load, so a queued load runs only after the running save has ended
         * one way or the other.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.velsafen.french.lessons.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on a confirmed save, to when that save started, so
                    // after a cancel or error, or a change made during the save,
                    // hasUnsavedChanges stays true.
                    lastSaveTime = saveStartTime;

                    // Re-sent under this service's own action, so listeners need only the
                    // AudioCache broadcast names.
                    Intent bintent = new Intent();
                    bintent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.velsafen.french.lessons.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bintent);

                    // Cleared before the queued load starts, so a later save of the same file is
                    // not rejected by startSaver's equality check.
                    AudioCacheService.this.savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.velsafen.french.lessons.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.velsafen.french.lessons.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // The generic error carries an empty FILE extra rather than the filename.
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result comes in two modes chosen by MERGE_AND_DELETE: a merge folds another file's
     * map into the live one and removes that file, while a plain load makes the loaded map live
     * for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.velsafen.french.lessons.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");

                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.french.lessons.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean merged = false;

                        // Merging the current file into itself is skipped, since the steps below
                        // would delete the file being kept.
                        if(filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry; if no map is
                            // registered under filename, nothing is merged and no LOADED is
                            // broadcast.
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if(cache != null) {
                                // merge!

                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Unless they are the same object, the loaded map takes over the
                                // live map's contents through transferFrom. It then becomes the
                                // live cache and is registered under currentFilename.
                                // registerCache ignores the call if currentFilename is "".
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.transferFrom(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(currentFilename, AudioCacheService.this.cache);
                                merged = true;

                                // delete the file from which we just merged...
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    // The delete runs asynchronously and its result is ignored;
                                    // the flag and registry removal below happen without waiting
                                    // for it.
                                    FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onDeleteResult(boolean complete) {

                                            }
                                        }
                                    );
                                    task.execute(path);
                                }

                                // Writes notfound_<filename> = true in the service's preferences.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    // Once the entry is removed, getCache(filename) returns null,
                                    // so a later switchCache to that name builds a fresh map and
                                    // starts a load.
                                    caches.remove(filename);
                                }
                            }
                        }

                        if(merged) {
                            // Bumping the change time means the merged contents are written by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while it is still for the current file; a
                        // result for a file that has since been switched away from is dropped and
                        // loadingFilename is left set.
                        if (filename.equals(currentFilename)) {
                            // If no map is registered under filename, switchCache makes an empty
                            // one and calls startLoader. That call does nothing here because
                            // loadingFilename still equals filename; it is cleared only after this
                            // step.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if("com.velsafen.french.lessons.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.velsafen.french.lessons.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");

                // In merge mode a missing file is only recorded under notfound_<name>. No error is
                // broadcast and loadingFilename is left alone.
                boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.french.lessons.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("com.velsafen.french.lessons.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.french.lessons.extra.MERGE_AND_DELETE", false);
                // An error while loading a merge source is ignored altogether.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Download results are applied to the live cache, and each releasing result gives back one
         * foreground hold. The actions are exclusive, so only one branch runs even though the
         * DOWNLOADING check is not chained with else.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.AUDIO_CACHE_FILENAME");
            // True when the download was stamped with another file's name, or with none. Such
            // results still touch the live cache only when it already holds the key.
            boolean notForCurrent = (filename == null || !filename.equals(currentFilename));

            if("com.velsafen.french.lessons.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI");
                if (key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                if(notForCurrent && !cache.hasItem(key)) {
                    return;
                }

                String path = intent.getStringExtra("com.velsafen.french.lessons.extra.TO_PATH");

                cache.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                // pendingDownloads is a set, so re-adding a key that downloadItem already recorded
                // has no effect.
                addPendingDownload(key);

                Intent bintent = new Intent();
                bintent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.DOWNLOADING");
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra("com.velsafen.french.lessons.extra.FROM_URI", key);
                bintent.putExtra("com.velsafen.french.lessons.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(bintent);
            }

            if("com.velsafen.french.lessons.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI");
                if(key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                // The live cache is updated when the download belongs to the current file or the
                // live map already has the key.
                if(!notForCurrent || cache.hasItem(key)) {
                    String path = intent.getStringExtra("com.velsafen.french.lessons.extra.TO_PATH");

                    cache.setItemFlag(key, true);
                    // The status change fires statusListener, which bumps lastChangeTime and
                    // broadcasts STATUS_CHANGE, so this item is included in the save made when the
                    // count reaches zero.
                    cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.velsafen.french.lessons.extra.AUTOPLAY", false);
                    if(autoPlay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.velsafen.french.lessons.extra.AUTOPLAY_INTENT");
                        if(autoplayPendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is swallowed; autoplay just doesn't
                                // happen.
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Computed before the key is removed below, since isPending returns false once
                    // it is gone.
                    boolean releaseLock = (!notForCurrent || isPending(key));

                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    if(releaseLock) {

                        activeDownloads--;
                        // The clamp keeps extra releases from driving the count negative. At zero,
                        // any unsaved changes are saved and the foreground notification is
                        // removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another file is also handed to AudioCacheUpdater with
                // SET_DOWNLOADED, carrying the original extras plus file name, key and path, so it
                // is recorded against that file. When the live map also has the key, both this
                // block and the one above run.
                if(notForCurrent) {
                    String path = intent.getStringExtra("com.velsafen.french.lessons.extra.TO_PATH");
                    if(path != null && !path.isEmpty() && key != null && !key.isEmpty() && filename != null && !filename.isEmpty()) {
                        Intent updaterIntent = new Intent("com.velsafen.french.lessons.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.velsafen.french.lessons.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.velsafen.french.lessons.extra.KEY", key);
                        updaterIntent.putExtra("com.velsafen.french.lessons.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if("com.velsafen.french.lessons.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI");
                if(key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                if(notForCurrent && !cache.hasItem(key)) {
                    return;
                }

                // Missing byte counts default to 0.
                long progress = intent.getLongExtra("com.velsafen.french.lessons.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.velsafen.french.lessons.extra.TOTAL_BYTES", 0);
                String filespec = intent.getStringExtra("com.velsafen.french.lessons.extra.TO_PATH");
                // The title is the text after the last '/' or, when there is none, after the last
                // '\'. For example "a/b/c.mp3" gives "c.mp3", and a path with no separator is used
                // whole.
                String title = "";
                if(filespec != null) {
                    int pos = filespec.lastIndexOf('/');
                    if(pos < 0) {
                        pos = filespec.lastIndexOf('\\');
                    }
                    if(pos >= 0) {
                        title = filespec.substring(pos+1);
                    } else {
                        title = filespec;
                    }
                }

                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText(title);
                // Byte counts are narrowed to int for setProgress(max, progress, indeterminate).
                builder.setProgress((int) total, (int) progress, false);

                Notification notification = builder.build();
                // It uses the same id as startForeground, so this updates the existing foreground
                // notification instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if("com.velsafen.french.lessons.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI");
                if(key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                if(notForCurrent && !cache.hasItem(key)) {
                    return;
                }

                cache.setItemStatus(key, CacheItem.Status.CANCELLED);

                // The lock is released for the current file or for a key this service recorded as
                // pending. Unlike DOWNLOADED, the key stays in the pending set when no release
                // happens.
                boolean releaseLock = (!notForCurrent || isPending(key));
                if(releaseLock) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.velsafen.french.lessons.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI");
                if(key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                if(notForCurrent && !cache.hasItem(key)) {
                    return;
                }

                cache.setItemStatus(key, CacheItem.Status.ERROR);

                String message = intent.getStringExtra("com.velsafen.french.lessons.extra.ERROR_MESSAGE");
                // A non-empty message is sent in the FILE extra of an ERROR broadcast; otherwise
                // the generic error with an empty FILE is sent.
                if(message != null && message.length() > 0) {
                    Intent bintent = new Intent();
                    bintent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.ERROR");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.velsafen.french.lessons.extra.FILE", message);
                    localBroadcastManager.sendBroadcast(bintent);
                } else {
                    broadcastError();
                }

                boolean releaseLock = (!notForCurrent || isPending(key));
                if(releaseLock) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED updater started above. A foreground hold is released
     * only for keys still in the pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.velsafen.french.lessons.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.KEY");
                if(key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                String path = intent.getStringExtra("com.velsafen.french.lessons.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra("com.velsafen.french.lessons.extra.AUTOPLAY", false);
                if(autoPlay) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.velsafen.french.lessons.extra.AUTOPLAY_INTENT");
                    if(autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }

                boolean releaseLock = isPending(key);
                if(releaseLock) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED is broadcast for a saved update whether or not a hold is
                    // released; only the count handling differs between the two branches.
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if("com.velsafen.french.lessons.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.KEY");
                if(key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                boolean releaseLock = isPending(key);
                if(releaseLock) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.velsafen.french.lessons.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.french.lessons.extra.KEY");
                if(key == null || key.length() == 0) {
                    // Ignore! invalid key...
                    return;
                }

                boolean releaseLock = isPending(key);
                if(releaseLock) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ------------------------------------ Methods ------------------------------------


    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null cache removes the entry, and a null or empty filename is ignored, so "" never
        // appears as a key.
        if(filename != null && filename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if(caches != null) {
                if(cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            // apply() writes the preference in the background without waiting.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    String mapName = "notfound_" + filename;
                    editor.putBoolean(mapName, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A call is dropped when the name is empty, the map is null, or a save of the same name is
        // already running. The map is registered under the name before the saver service starts.
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cache);
            intent.putExtra("com.velsafen.french.lessons.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded so that a confirmed save sets lastSaveTime to this start time rather than
            // to when it finished.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(caches != null) {
                return caches.get(filename);
            }
        }

        return null;
    }

    /**
     * When currentFilename is "", startSaver ignores the call and nothing is saved.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.french.lessons.extra.FROM_URI", key);
        intent.putExtra("com.velsafen.french.lessons.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so progress updates change only content text and progress on the same
     * notification. The channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Counted before startForeground; each call must later be matched by exactly one releasing
        // result.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    // ------------------------------------ Overrides ------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a fresh binder on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        queuedFilename = "";
        currentFilename = "";
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String filespec, boolean deleted) {
                // A failed delete is reported as an error message naming the file spec, with the
                // key in the FILE extra.
                if(deleted) {
                    broadcastDeleted(key, filespec);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filespec));
                }
            }
        };

        statusListener = new CacheManager.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                // Every status change marks the map as changed, so saveIfChanged has work to do.
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velsafen.french.lessons.extra.STATUS", status.name());
                intent.putExtra("com.velsafen.french.lessons.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);

                if(listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };

        // A missing map or the shared EMPTY map is replaced with a new one, so the live cache is a
        // map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.french.lessons.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsafen.french.lessons.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsafen.french.lessons.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velsafen.french.lessons.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsafen.french.lessons.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.french.lessons.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsafen.french.lessons.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsafen.french.lessons.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename starts as "" so the first startSaver comparison and saver results
                // have a defined value to check against.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.french.lessons.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsafen.french.lessons.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velsafen.french.lessons.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsafen.french.lessons.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.french.lessons.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velsafen.french.lessons.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velsafen.french.lessons.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions: START only brings the service up; SAVE_CACHE and LOAD_CACHE fall back to
        // currentFilename when no FILENAME is given; DOWNLOAD and DELETE act on FROM_URI.
        String action = intent.getAction();

        if(action.equals("com.velsafen.french.lessons.AudioCache.action.START")) {
        } else if(action.equals("com.velsafen.french.lessons.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save starts only when lastChangeTime is newer than
            // lastSaveTime; without it, the save is forced.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velsafen.french.lessons.extra.ONLY_IF_CHANGED", false);

            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.velsafen.french.lessons.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velsafen.french.lessons.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if(action.equals("com.velsafen.french.lessons.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if(action.equals("com.velsafen.french.lessons.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velsafen.french.lessons.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velsafen.french.lessons.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.velsafen.french.lessons.extra.AUTOPLAY_INTENT");

            downloadItem(key, overwrite, autoplay, autoplayPendingIntent);
        } else if(action.equals("com.velsafen.french.lessons.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI");
            deleteItem(key);
        }

        // The service is not recreated with a null intent if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    // ------------------------------------ Cache methods ------------------------------------
    public final String getCacheDirectory() {
        if(cache != null) {
            return cache.getCacheDirectory();
        }

        return "";
    }

    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    final void startLoader(String filename) {
        // Empty names and a repeat of the load already in flight are dropped. A name that was
        // queued is cleared once its load starts.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velsafen.french.lessons.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    public final void setItem(String key, int size, CacheItem.Status status) {
        if(cache != null) {
            cache.setItem(key, size, status);
        }
    }

    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // A key already being downloaded reports success without starting a second download.
        if(isPending(key)) {
            return true;
        }

        if(cache != null && key != null && key.length() > 0) {
            // Without overwrite, a cached item whose file still exists is just set READY and
            // announced as already in cache. If the file has disappeared from disk, the download
            // goes ahead.
            if(!overwrite && cache.isCached(key)) {
                String path = cache.getItemPath(key);
                if (new File(path).exists()) {
                    cache.setItemStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                } else {
                    // File was cached, but was deleted from the file system.  Proceed to download...
                }
            }

            // With no network, the method returns false and leaves the item's status as it was.
            if(NetworkChecker.isAvailable()) {
                cache.setItemStatus(key, CacheItem.Status.QUEUED);

                // The cache directory is created first, and a temp path is recorded on the item.
                // The downloader is told the item's path as getItemPath reports it after that.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.createTempPath(key);
                cache.setItemTempPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velsafen.french.lessons.extra.FROM_URI", key);
                intent.putExtra("com.velsafen.french.lessons.extra.TO_PATH", cache.getItemPath(key));
                intent.putExtra("com.velsafen.french.lessons.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velsafen.french.lessons.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, so the receiver can tell
                // results for a file that has since been switched away from.
                intent.putExtra("com.velsafen.french.lessons.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.velsafen.french.lessons.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayPendingIntent != null) {
                    intent.putExtra("com.velsafen.french.lessons.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }

                // The downloader is always sent OVERWRITE false; the overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.velsafen.french.lessons.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable for an audio fetch.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.velsafen.french.lessons.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The foreground count is taken only for a download that is started, since only
                // the downloader's result releases it.
                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText("");
                Notification notification = builder.build();
                showForegroundNotification(notification);

                startService(intent);

                // The key becomes pending here, so the result for it releases the hold taken just
                // above.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    public final boolean requestDownload(String key) {
        // A plain request: use the cached file if it exists, with no autoplay.
        return downloadItem(key, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        if(cache != null && key != null && key.length() > 0) {
            // Returns false when no network is available, even though the delete itself is local.
            // It returns true for any cached key, including one with an empty path, where nothing
            // is changed.
            if(NetworkChecker.isAvailable()) {
                if(cache.isCached(key)) {
                    final String path = cache.getItemPath(key);
                    if(path != null && path.length() > 0) {
                        if(new File(path).exists()) {
                            // When the delete succeeds, the flag is cleared, the item goes back to
                            // READY and DELETED is broadcast. When it fails, only an error message
                            // is sent.
                            FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onDeleteResult(boolean deleted) {
                                        if(deleted) {
                                            cache.setItemFlag(key, false);
                                            cache.setItemStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                            );
                            task.execute(path);
                        } else {
                            // A file already gone from disk is reset the same way, synchronously
                            // and with no DELETED broadcast.
                            cache.setItemFlag(key, false);
                            cache.setItemStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        if(cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if(cache != null) {
            return cache.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if(cache != null) {
            return cache.isCached(key);
        }

        return false;
    }

    public final String getItemPath(String key) {
        if(cache != null) {
            return cache.getItemPath(key);
        }

        return "";
    }

    public final String getItemTempPath(String key) {
        if(cache != null) {
            return cache.getItemTempPath(key);
        }

        return "";
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.french.lessons.extra.FROM_URI", key);
        intent.putExtra("com.velsafen.french.lessons.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.french.lessons.extra.FROM_URI", key);
        intent.putExtra("com.velsafen.french.lessons.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void switchCache(String filename, boolean deleteAndClear) {
        // Example: switching to "b" with nothing registered makes an empty map, registers it as
        // "b" and starts loading "b". Switching to a registered "b" attaches the listeners,
        // optionally transfers the live contents, and makes it live.
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if(newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cache);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // deleteAndClear only decides whether the live map's contents are passed into the new
            // map through transferFrom.
            if(deleteAndClear && cache != null && newCache != cache) {
                newCache.transferFrom(cache);
            }

            cache = newCache;
        }

        // currentFilename changes last, in both branches, after the live cache has been replaced.
        currentFilename = filename;
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.french.lessons.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra marks an error that is not tied to any file.
        intent.putExtra("com.velsafen.french.lessons.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.french.lessons.extra.ERROR_MESSAGE", message);
        // The FILE extra holds whatever the caller passes; both callers pass an item key.
        intent.putExtra("com.velsafen.french.lessons.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.french.lessons.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.french.lessons.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String key) {
        // False for a null key or when no download is pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final void setItemSize(String key, int size) {
        if(cache != null) {
            cache.setItemSize(key, size);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if(cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    /**
     * Status changes made through the live map fire statusListener, which marks the map changed
     * and broadcasts STATUS_CHANGE.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if(cache != null) {
            cache.setItemStatus(key, status);
        }
    }


}
