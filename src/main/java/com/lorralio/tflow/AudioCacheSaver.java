/*
 * Saves the map registered under FILENAME as a JSON file in the app's private files, while the
 * service runs in the foreground. The broadcast is SAVED on success, ERROR on a failed write, and
 * CANCELLED when no map is registered under that name. Unlike the other services, it passes on
 * only FILENAME. write and foregroundNotification are also used by AudioCacheUpdater, and the JSON
 * that write produces is the format that AudioCacheLoader.read parses.
 */
package com.lorralio.tflow;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder.
 */

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so the foreground state comes first.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        String fileName = intent.getStringExtra("com.lorralio.tflow.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
        // With no registered map nothing is written, so a file that already exists under that name
        // stays as it was.
        String action = "com.lorralio.tflow.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                write(this, fileName, map);
                action = "com.lorralio.tflow.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.lorralio.tflow.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // The notification is removed before the result goes out, on success and on error alike.
        stopForeground(true);

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied, unlike the loader and the updater, which copy every extra of
        // the start intent.
        result.putExtra("com.lorralio.tflow.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Returns the small notification that the table file services show while they work.
    static Notification foregroundNotification(Context context) {
        // "audio_cache" is the channel that AudioCacheService creates, as AudioCacheServiceTest
        // checks; on newer Android versions a notification posted to a channel that doesn't exist
        // is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    // Writes the map to the file with the given name in the app's files folder, as a JSON array
    // of items with their key, path, flag, state and progress.
    static void write(Context context, String fileName, AudioCacheMap map)
            throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // Holding the map's lock keeps the synchronized setters out while the rows are built, so
        // no item's path, flag or state changes in the middle of a row.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                items.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("flag", item.flag)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        }
        // The file is opened only after the lock is released, so setters are not held up by the
        // disk; MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes("UTF-8"));
        }
    }
}
