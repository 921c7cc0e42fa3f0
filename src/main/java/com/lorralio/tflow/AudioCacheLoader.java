/*
 * Reads a saved cache table into a new map on the service's worker thread, registers that map with
 * AudioCacheService under the file's name, and answers with one local broadcast. The broadcast is
 * LOADED, FILE_NOT_FOUND or ERROR, and it carries every extra of the start intent. read is the
 * parser for the format that AudioCacheSaver.write produces, and AudioCacheUpdater uses it as
 * well.
 */
package com.lorralio.tflow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache table file named FILENAME from the app's files folder into a new AudioCacheMap
 * and registers it with AudioCacheService under that name.
 */

public class AudioCacheLoader extends IntentService {

    /**
     * The name given to super names the worker thread; intents are handled one at a time in the
     * order they arrive.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorralio.tflow.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        // FILE_NOT_FOUND holds unless the file exists, and then one of the two branches below
        // replaces it.
        String action = "com.lorralio.tflow.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // registerMap is reached only after read has parsed the whole file, so a file that
                // fails part way registers nothing.
                AudioCacheService.registerMap(fileName, read(file));
                action = "com.lorralio.tflow.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.lorralio.tflow.AudioCacheLoader.broadcast.ERROR";
            }
        }

        // The result carries FILENAME and MERGE_AND_DELETE as they were given.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Reads a table file written by AudioCacheSaver.write into a new map.
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is buffered before parsing, because JSONArray needs the complete text.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                data.write(buffer, 0, count);
        }
        // The text is decoded as UTF-8, which is the encoding that AudioCacheSaver.write uses.
        JSONArray items = new JSONArray(data.toString("UTF-8"));
        // The map has no delete listener and no status listener, so filling it tells no one of the
        // states it loads.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String key = item.getString("key");
            // Each setter creates the item on first use; when a key appears twice in the file, the
            // later object's values win.
            map.setPath(key, item.getString("path"));
            map.setFlag(key, item.getBoolean("flag"));
            // The state is stored by its enum name, so a name such as "QUEUED" maps back with
            // valueOf.
            map.setState(key, CacheItem.CacheItemState.valueOf(item.getString("state")));
            map.setProgress(key, item.getInt("progress"));
        }
        return map;
    }
}
