/*
 * Robolectric tests of AudioCacheService, run through AndroidHost. They check that START creates
 * the "audio_cache" notification channel and that binding gives back the service itself. They
 * check that a state change reaches both the STATUS_CHANGE broadcast and the callback, exactly
 * once. They also check that DELETE removes a cached file with or without a network, and that a
 * URL missing from the table gives no broadcast and no new item.
 */
package com.lorralio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a new host, with a reset
     * broadcast manager and an empty broadcasts list.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService() {
        AudioCacheService service = host.start();
        NotificationManager notificationManager = (NotificationManager)
                host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(host.command("START"));
        assertSame(service, binder.getService());
    }

    @Test
    public void stateChangesAreBroadcastAndHandedToTheCallback() {
        AudioCacheService service = host.start();
        final List<String> seen = new ArrayList<>();
        service.setStatusCallback(new CacheStatusListener.CacheStatusCallback() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheItemState state) {
                seen.add(key + " " + state);
            }
        });
        service.setItemState("http://host/a.mp3", CacheItem.CacheItemState.QUEUED);
        // The STATUS_CHANGE broadcast reaches host.broadcasts only when run idles the main looper.
        host.run();

        Intent status = host.last("STATUS_CHANGE");
        assertEquals("QUEUED", status.getStringExtra("com.lorralio.tflow.extra.STATUS"));
        assertEquals("http://host/a.mp3", status.getStringExtra("com.lorralio.tflow.extra.FILE"));
        // Exactly one entry is expected, so the callback must be called once, with this key and
        // this state.
        assertEquals(Arrays.asList("http://host/a.mp3 QUEUED"), seen);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = host.start();
        String url = "http://host/a.mp3";
        // The file sits where createPath would put it for this URL; the test sets the path
        // directly instead of downloading.
        File file = new File(service.cacheMap.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cacheMap.setPath(url, file.getAbsolutePath());

        // A local file is deleted with or without a network.
        try {
            for (boolean connected : new boolean[] {true, false}) {
                // connect runs the connectivity broadcast before the DELETE, so NetworkChecker
                // already holds the new state when the command arrives.
                host.connect(connected);
                // The file is made again each round, because the round before deleted it.
                new FileOutputStream(file).close();
                // The flag is set again so the item counts as a cached file before each DELETE.
                service.setItemFlag(url, true);
                host.send(host.command("DELETE").putExtra("com.lorralio.tflow.extra.FROM_URI", url));
                assertFalse(file.exists());
                Intent deleted = host.last("DELETED");
                assertEquals(url, deleted.getStringExtra("com.lorralio.tflow.extra.FROM_URI"));
                assertEquals(file.getAbsolutePath(), deleted.getStringExtra("com.lorralio.tflow.extra.TO_PATH"));
                assertFalse(service.isCachedFile(url));
                // Clearing the list lets the next round's last calls, and the final isEmpty check,
                // see only new broadcasts.
                host.broadcasts.clear();
            }
        } finally {
            // NetworkChecker's flag is static and outlives this test, so it is set back to
            // connected for the tests that follow.
            host.connect(true);
        }

        // A URL that the table doesn't hold changes nothing.
        host.send(host.command("DELETE").putExtra("com.lorralio.tflow.extra.FROM_URI", "http://host/b.mp3"));
        // Not even an ERROR goes out for an unknown URL.
        assertTrue(host.broadcasts.isEmpty());
        // isCached stays false, so the DELETE did not create an item for b.
        assertFalse(service.isCached("http://host/b.mp3"));
    }
}
