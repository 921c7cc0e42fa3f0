/*
 * Holds the cache table, keyed by URL, in a ConcurrentHashMap, so readers such as hasFile and
 * getPath need no lock. Every write goes through a method synchronized on this map, and item
 * creates a missing entry inside that lock. AudioCacheSaver.write takes the same lock, so it reads
 * a snapshot that no setter can change half way. setState calls the status listener only after it
 * has released the lock. createPath keeps file names unique across the disk and this map's own
 * items.
 */
package com.lorralio.tflow;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache table: URL -> CacheItem. It is used from the main thread and from the worker
 * threads of the helper services.
 */

public class AudioCacheMap {

    interface DeleteResultListener {
        void onDeleteResult(String fileURI, String filePath, boolean success);
    }

    // A shared empty map, never written to.
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The field is package-private so that AudioCacheSaver.write can walk it while holding this
     * map's lock.
     */
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteResultListener deleteListener;
    CacheStatusListener.CacheStatusCallback statusListener;

    AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Returns the item for the key, creating it when it is missing. Called with this map locked.
    private CacheItem item(String key) {
        // A get followed by a put is not atomic by itself; it is safe only because every caller
        // holds the lock on this map.
        CacheItem item = items.get(key);
        if (item == null)
            items.put(key, item = CacheItem.empty());
        return item;
    }

    // Sets the state of the item, and tells the status listener when the state changes.
    void setState(String key, CacheItem.CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Setting the same state twice, for example QUEUED and then QUEUED again, sets changed
            // only the first time, so the listener hears of it once.
            changed = item.state != state;
            item.state = state;
        }
        // The listener is read once into a local, so a concurrent change to statusListener can't
        // set it to null between the check and the call.
        CacheStatusListener.CacheStatusCallback listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    boolean contains(String key) {
        return items.containsKey(key);
    }

    // Returns true if the item exists and its file is downloaded.
    boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    String getPath(String key) {
        CacheItem item = items.get(key);
        // A missing key gives "", which is also the value CacheItem uses to mean no path.
        return item != null ? item.path : "";
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh item that is never stored, so changes made to it don't reach
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    // Returns the folder of the cached audio files.
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.lorralio.tflow")
                .getAbsolutePath();
    }

    // Returns a path in the cache folder named after the last path segment of the URL. A number is
    // added before the extension while the name is taken by a file or by another item of this map.
    synchronized String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // dot > 0 keeps a leading dot from counting as an extension: ".mp3" has base ".mp3" and no
        // extension, so its next candidate is ".mp3_1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // For example, if a.mp3 is on disk and another URL's item holds a_1.mp3, the loop returns
        // a_2.mp3; the item of url itself never counts as a clash.
        for (int number = 1; file.exists() || isPathTaken(url, file.getAbsolutePath()); number++)
            file = new File(getDirectory(), base + "_" + number + extension);
        return file.getAbsolutePath();
    }

    /**
     * Scans every item once per candidate name, and runs under the lock that createPath holds.
     */
    private boolean isPathTaken(String url, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && path.equals(entry.getValue().path))
                return true;
        }
        return false;
    }

    // Puts every item of the other map into this one; for a key that both hold, the other's item
    // wins.
    synchronized void mergeFrom(AudioCacheMap other) {
        // The same CacheItem objects end up in both maps, so a later setter on either map changes
        // the item in both; the status listener is not told of the merged states.
        items.putAll(other.items);
    }
}
