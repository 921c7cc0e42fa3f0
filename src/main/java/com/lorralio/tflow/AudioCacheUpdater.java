/*
 * Marks one key as downloaded at PATH in the table named AUDIO_CACHE_FILENAME, while the service
 * runs in the foreground. It uses the registered map when there is one, otherwise the map read
 * from the file with AudioCacheLoader.read, and otherwise a new empty map. It sets the path, the
 * flag and the DOWNLOADED state, then writes the table back with AudioCacheSaver.write. Last, it
 * broadcasts SAVED or ERROR with every extra of the start intent.
 */
package com.lorralio.tflow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache table file named AUDIO_CACHE_FILENAME, when that table
 * is not the current one of AudioCacheService.
 */

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Handles com.lorralio.tflow.AudioCacheUpdater.action.SET_DOWNLOADED.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so the foreground state comes first.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this));
        String fileName = intent.getStringExtra("com.lorralio.tflow.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorralio.tflow.extra.KEY");
        // SAVED holds unless the catch below replaces it with ERROR.
        String action = "com.lorralio.tflow.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                // When no file exists yet, the first finished download creates the table, with
                // this one item in it.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            // The path and the flag are set before the state, so a status listener told of
            // DOWNLOADED already finds both in the item.
            map.setPath(key, intent.getStringExtra("com.lorralio.tflow.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.lorralio.tflow.AudioCacheUpdater.broadcast.ERROR";
        }
        stopForeground(true);

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
