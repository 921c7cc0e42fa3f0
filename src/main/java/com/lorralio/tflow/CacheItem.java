/*
 * One mutable row of the cache table; AudioCacheMap changes its fields in place, under the map's
 * lock.
 */
package com.lorralio.tflow;

/**
 * One entry of the audio cache table: the path of the audio file, whether it is downloaded, its
 * state and its progress.
 */

public class CacheItem {

    // The names of these states go out as the STATUS extra of STATUS_CHANGE broadcasts.
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Path of the audio file; an empty string means none.
     */
    String path = "";
    /**
     * True once the audio file is downloaded.
     */
    boolean flag;
    /**
     * A new item starts in READY, and AudioCacheMap.setState reports only changes away from the
     * state it already holds.
     */
    CacheItemState state = CacheItemState.READY;
    int progress;

    // Returns a new item with no path, no file, the state READY and no progress.
    static CacheItem empty() {
        // Every call returns a new object, because items are changed in place and a shared
        // instance would carry one key's changes to every other key.
        return new CacheItem();
    }
}
