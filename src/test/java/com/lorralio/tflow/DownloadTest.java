/*
 * Tests the audio download path against a local HTTP server that serves a few short bodies. Each
 * test starts the service through the shared host, then issues DOWNLOAD commands or calls the
 * service directly. It then checks the broadcasts the host recorded, the item state held by the
 * service and the bytes on disk. The server is created before each test and stopped after it, so
 * its port changes from test to test and every URL must be built through url().
 */
package com.lorralio.tflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final AndroidHost host = new AndroidHost();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and the second 0 keeps the default request
        // backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // page.mp3 is served with an HTML content type, so the failed-download test can expect
        // ERROR even though the request itself is accepted.
        for (final String name : new String[] {"a.mp3", "b.mp3", "page.mp3"}) {
            server.createContext("/" + name, exchange -> {
                // The body is the file name itself, so a download can be checked byte for byte
                // against the name; a.mp3 holds the 5 bytes of "a.mp3".
                byte[] body = name.getBytes("UTF-8");
                // Only a request that asks for audio gets an answer.
                if (!"audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
                    exchange.sendResponseHeaders(406, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type",
                        name.startsWith("page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Giving the length up front makes the server send a fixed Content-Length rather
                // than a chunked body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
    }

    @After
    public void stopServing() {
        // A delay of 0 closes the server at once, so each test releases its port.
        server.stop(0);
    }

    private String url(String name) {
        // The port is read at call time because the server is bound to a system-chosen port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String url) {
        return host.command("DOWNLOAD").putExtra("com.lorralio.tflow.extra.FROM_URI", url);
    }

    // The states that STATUS_CHANGE broadcast for the URL, in order.
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        // Only broadcasts whose FILE extra equals the URL count, so the states of other downloads
        // running at the same time do not mix into the list.
        for (Intent intent : host.broadcasts) {
            if (url.equals(intent.getStringExtra("com.lorralio.tflow.extra.FILE")) &&
                    intent.getAction().endsWith("STATUS_CHANGE"))
                states.add(intent.getStringExtra("com.lorralio.tflow.extra.STATUS"));
        }
        return states;
    }

    @Test
    public void downloadsIntoTheCacheFolder() throws Exception {
        AudioCacheService service = host.start();
        // FLAG_IMMUTABLE is required for new PendingIntents on recent Android targets, and the
        // test.PLAY action lets the autoplay broadcast be recognised.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The first download is started with startService and AUTOPLAY, and the second goes
        // through host.send; both must pass through the same three states.
        host.app.startService(download(url("a.mp3"))
                .putExtra("com.lorralio.tflow.extra.AUTOPLAY", true)
                .putExtra("com.lorralio.tflow.extra.AUTOPLAY_INTENT", play));
        host.send(download(url("b.mp3")));

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url(name)));
            assertTrue(service.isCachedFile(url(name)));
            assertArrayEquals(name.getBytes("UTF-8"),
                    Files.readAllBytes(new File(service.getItemPath(url(name))).toPath()));
        }
        // get(0) expects the autoplay broadcast to be the first broadcast the app sent.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once both downloads have finished, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached URL is not fetched again.
        host.send(download(url("a.mp3")));
        assertEquals(url("a.mp3"), host.last("ALREADY_IN_CACHE")
                .getStringExtra("com.lorralio.tflow.extra.FROM_URI"));
        // No service start follows the repeated request, so a cached URL never reaches the
        // downloader.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadEndsInError() throws Exception {
        AudioCacheService service = host.start();
        // page.mp3 fails on its HTML content type and missing.mp3 on the server's 404 for a path
        // with no context; in both cases nothing may be left at the item's path.
        for (String url : new String[] {url("page.mp3"), url("missing.mp3")}) {
            host.send(download(url));
            Intent error = host.last("ERROR");
            assertEquals(url, error.getStringExtra("com.lorralio.tflow.extra.FILE"));
            assertNotNull(error.getStringExtra("com.lorralio.tflow.extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url).state);
            assertFalse(new File(service.getItemPath(url)).exists());
        }

        // A file that already stands at the path is not replaced.
        File existing = new File(new File(service.cacheMap.getDirectory()), "kept.mp3");
        Files.write(existing.toPath(), new byte[] {1});
        host.send(new Intent(host.app, FileDownloader.class)
                .putExtra("com.lorralio.tflow.extra.FROM_URI", url("a.mp3"))
                .putExtra("com.lorralio.tflow.extra.TO_PATH", existing.getPath())
                .putExtra("com.lorralio.tflow.extra.ACCEPT_HEADER", "audio/*")
                .putExtra("com.lorralio.tflow.extra.AUDIO_CACHE_FILENAME", ""));
        assertEquals(url("a.mp3"), host.last("ERROR").getStringExtra("com.lorralio.tflow.extra.FILE"));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void withoutANetworkNothingIsQueued() {
        AudioCacheService service = host.start();
        host.connect(false);
        try {
            // Without a network, download returns false and nothing is queued, started or shown in
            // the foreground.
            assertFalse(service.download(url("a.mp3")));
            assertFalse(service.isCached(url("a.mp3")));
            assertNull(shadowOf(host.app).getNextStartedService());
            assertNull(shadowOf(service).getLastForegroundNotification());
        } finally {
            // The connection is restored even when an assertion fails.
            host.connect(true);
        }
    }

    @Test
    public void aDownloadForAnotherTableIsWrittenIntoItsFile() throws Exception {
        AudioCacheService service = host.start();
        service.switchCacheMap("first_table", false);
        host.run();
        // The download starts while first_table is current, and the table is switched away before
        // the check, so the finished state has to reach first_table's file rather than the current
        // table.
        service.download(url("a.mp3"));
        service.switchCacheMap("second_table", false);
        host.run();

        // The file is read straight from app storage, so the check does not depend on any map the
        // service still holds.
        CacheItem item = AudioCacheLoader.read(host.app.getFileStreamPath("first_table"))
                .getItem(url("a.mp3"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.flag);
        assertEquals(url("a.mp3"), host.last("DOWNLOADED")
                .getStringExtra("com.lorralio.tflow.extra.FROM_URI"));
    }
}
