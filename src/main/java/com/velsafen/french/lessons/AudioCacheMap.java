/*
 * Keeps one download record per audio URI in an access-ordered LinkedHashMap capped at maxEntries,
 * and deletes the file of the record touched longest ago once the cap is passed. Setters create a
 * record on demand through itemFor, while getters only look records up, though a lookup still
 * moves the record to the recently used end. Status changes reach statusListener and evictions
 * reach deleteListener, both while this map's lock is held. The records round-trip through a JSON
 * object keyed by URI via save and load, which the cache services call on their worker threads.
 */
package com.velsafen.french.lessons;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The cache's audio items by key (the URI each is downloaded from), least recently used first.
 * It holds at most maxEntries items: one more evicts the least recently used one and deletes its
 * file. The map reads and writes itself from and to a cache file as JSON; it is shared between
 * the main thread and the helper services' worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told of each eviction with the file path it tried; deleted is true when the file was removed
     * or was already absent.
     */
    public interface DeleteListener {
        void onDeleted(String key, String filespec, boolean deleted);
    }

    /**
     * With a cap of 0 this map holds no records: each put is evicted at once, and that eviction
     * deletes the file at the key's path.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Ends the temporary path of a download: FileDownloader writes to its target path plus this. */
    static final String PARTIAL_SUFFIX = ".part";

    DeleteListener deleteListener;
    CacheManager.StatusListener statusListener;
    /**
     * Access order, the true argument below, makes get and put move an entry to the end, so the
     * eldest entry is the one used longest ago.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with maxEntries 3, putting a fourth new key makes size() 4, and the
                // entry touched longest ago is dropped along with its file.
                if (size() <= maxEntries) {
                    return false;
                }
                File file = new File(pathOf(eldest.getKey(), eldest.getValue()));
                boolean deleted = file.delete() || !file.exists();
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(String key, CacheItem item) {
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        // The hash keeps files of the same name from different folders apart.
        String name = Integer.toHexString(key.hashCode()) + "-" + Uri.parse(key).getLastPathSegment();
        // For a key whose last path segment is b.mp3, the file is the key's hash code in hex, a
        // dash and b.mp3 inside getCacheDirectory; a key with no path segment gives the text null
        // after the dash.
        return new File(getCacheDirectory(), name).getPath();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velsafen.french.lessons/files/audio").getPath();
    }

    /** The file that FileDownloader writes while it downloads to getItemPath(key). */
    public synchronized String createTempPath(String key) {
        return getItemPath(key) + PARTIAL_SUFFIX;
    }

    public synchronized void setItem(String key, int size, CacheItem.Status status) {
        itemFor(key).size = size;
        setItemStatus(key, status);
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        itemFor(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        itemFor(key).downloaded = flag;
    }

    public synchronized void setItemSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setItemTempPath(String key, String path) {
        itemFor(key).tempPath = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A present record is returned live, so changing its fields changes the map; the empty
        // fallback is a new object that is never added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so unlike getItem this leaves the eviction
        // order alone.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getItemPath(String key) {
        return pathOf(key, items.get(key));
    }

    public synchronized String getItemTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    /** Takes the other map's items into this one, where they replace items of the same key. */
    public synchronized void transferFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so each new key may evict entries of this map and delete
            // their files; the CacheItem objects end up shared by both maps.
            items.putAll(other.items);
        }
    }

    synchronized void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Entries are written in access order; tempPath is not written, so it is empty again
            // after load.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("path", item.path));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Adds the items of a file that save wrote; FileNotFoundException where there is none. */
    synchronized void load(File file) throws IOException {
        // The \A delimiter makes the whole file one token; an empty file yields an empty string,
        // which JSONObject rejects, so the call ends in IOException.
        Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A");
        try {
            JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.size = entry.getInt("size");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.downloaded = entry.getBoolean("downloaded");
                item.path = entry.getString("path");
                // A loaded record replaces one with the same key, and beyond maxEntries the least
                // recently used records, possibly ones just loaded, are evicted with their files.
                items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            scanner.close();
        }
    }
}
