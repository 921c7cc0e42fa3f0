/*
 * Lets a component take a single callback that it calls with the key and the new state whenever an
 * item's state changes.
 */
package com.lorralio.tflow;

/**
 * Implemented by a component that reports the state changes of cache items to a callback that a
 * client sets.
 */

public interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    void setStatusCallback(CacheStatusCallback callback);
}
