/*
 * Tests how the service's cache tables are saved to and loaded from app-private files through
 * SAVE_CACHE, switchCacheMap, LOAD_CACHE and a direct AudioCacheLoader intent. Results are checked
 * through the SAVED, LOADED and ERROR broadcasts the host records, and through the service's item
 * queries. AudioCacheSaver.write and AudioCacheLoader.read put a table on disk or read it back
 * without going through the service.
 */
package com.lorralio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class TableFileTest {

    private final AndroidHost host = new AndroidHost();

    private Intent save(String fileName) {
        return host.command("SAVE_CACHE").putExtra("com.lorralio.tflow.extra.FILENAME", fileName);
    }

    @Test
    public void aSavedTableIsLoadedByANewService() throws Exception {
        AudioCacheService service = host.start();
        String url = "http://host/a.mp3";
        service.cacheMap.setPath(url, "/cache/a.mp3");
        service.setItemFlag(url, true);
        service.setItemState(url, CacheItem.CacheItemState.DOWNLOADED);
        host.send(save("saved_table"));
        assertEquals("saved_table", host.last("SAVED").getStringExtra("com.lorralio.tflow.extra.FILENAME"));

        // As in a new process: no map registered, a new instance of the service.
        host.stop();
        // With null registered under the name, the switch below has to read the file, and the
        // LOADED broadcast and item checks confirm that it did.
        AudioCacheService.registerMap("saved_table", null);
        service = host.start();
        service.switchCacheMap("saved_table", false);
        host.run();
        assertEquals("saved_table", host.last("LOADED").getStringExtra("com.lorralio.tflow.extra.FILENAME"));
        assertEquals("/cache/a.mp3", service.getItemPath(url));
        assertTrue(service.isCachedFile(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(url).state);

        // LOAD_CACHE without a name reads the current table's file again.
        AudioCacheMap changed = new AudioCacheMap(null);
        changed.setState("http://host/b.mp3", CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheSaver.write(host.app, "saved_table", changed);
        host.send(host.command("LOAD_CACHE"));
        assertTrue(service.isCached("http://host/b.mp3"));
        assertTrue(service.isCachedFile(url));
    }

    @Test
    public void switchingToATableNeverSavedOrUnreadableIsAnError() throws Exception {
        AudioCacheService service = host.start();
        service.switchCacheMap("never_saved", false);
        host.run();
        // Table failures carry an empty FILE extra, unlike download errors, which carry the URL.
        assertEquals("", host.last("ERROR").getStringExtra("com.lorralio.tflow.extra.FILE"));

        // Clearing the broadcasts ensures the ERROR found below can only come from the second
        // switch.
        host.broadcasts.clear();
        try (OutputStream out = host.app.openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write("not a table".getBytes("UTF-8"));
        }
        service.switchCacheMap("unreadable", false);
        host.run();
        assertEquals("", host.last("ERROR").getStringExtra("com.lorralio.tflow.extra.FILE"));
        assertNull(host.last("LOADED"));
    }

    @Test
    public void aMergeAndDeleteLoadJoinsTheCurrentTable() throws Exception {
        AudioCacheService service = host.start();
        service.switchCacheMap("current_table", false);
        host.run();
        // a.mp3 exists only in the current table and b.mp3 only in old_table, so finding both
        // afterwards shows the load merged the tables rather than replacing one.
        service.setItemState("http://host/a.mp3", CacheItem.CacheItemState.READY);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://host/b.mp3", CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheSaver.write(host.app, "old_table", old);

        host.send(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.lorralio.tflow.extra.FILENAME", "old_table")
                .putExtra("com.lorralio.tflow.extra.MERGE_AND_DELETE", true));
        assertEquals("old_table", host.last("LOADED").getStringExtra("com.lorralio.tflow.extra.FILENAME"));
        assertTrue(service.isCached("http://host/a.mp3"));
        assertTrue(service.isCached("http://host/b.mp3"));
        // After the merge, the old file is deleted and isFileNotFound reports it as missing.
        assertFalse(host.app.getFileStreamPath("old_table").exists());
        assertTrue(AudioCacheService.isFileNotFound(host.app, "old_table"));
    }

    @Test
    public void onlyIfChangedSavesNothingWithoutAChange() {
        AudioCacheService service = host.start();
        service.setItemState("http://host/a.mp3", CacheItem.CacheItemState.QUEUED);
        host.send(save("unchanged_table"));
        // The first save records the change, and clearing the broadcasts leaves only what the
        // second, unchanged save emits.
        host.broadcasts.clear();

        host.send(save("unchanged_table").putExtra("com.lorralio.tflow.extra.ONLY_IF_CHANGED", true));
        // ONLY_IF_CHANGED with no change since the last save sends no SAVED broadcast.
        assertNull(host.last("SAVED"));
    }
}
