/*
 * Runs the whole flow through AndroidHost: it starts the service, sends one DOWNLOAD per URL and
 * then SAVE_CACHE, and prints what happened. Each send finishes all the work it sets off before it
 * returns, so the downloads run one after another and the save sees all of them. The downloads use
 * the network, so the output depends on what the URLs return.
 */
package com.lorralio.tflow;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The example: mvn -B test -Dtest=AudioCacheExample -Durls=URL1,URL2 -Dcache=NAME
 * It starts AudioCacheService, downloads each URL into the cache folder, saves the table as NAME,
 * and prints every AudioCache broadcast with its extras, then the saved table file.
 */

@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        String cache = System.getProperty("cache", "audio_cache.json");
        host.send(host.command("START"));
        // With no urls property, "".split(",") gives one empty string, so one DOWNLOAD is still
        // sent, with an empty FROM_URI.
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls)
            host.send(host.command("DOWNLOAD").putExtra("com.lorralio.tflow.extra.FROM_URI", url));
        // This is sent after the loop, so the table is saved once every download has run to its
        // end.
        host.send(host.command("SAVE_CACHE").putExtra("com.lorralio.tflow.extra.FILENAME", cache));

        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key).append('=').append(extras.get(key));
            System.out.println(line);
        }
        for (String url : urls) {
            // File.length gives 0 for a path where no file exists, so a download that failed
            // prints 0 bytes.
            File file = new File(host.service.getItemPath(url));
            System.out.println(url + " -> " + file + " (" + file.length() + " bytes)");
        }
        // This is the same app files folder that AudioCacheSaver.write writes to through
        // openFileOutput.
        File table = host.app.getFileStreamPath(cache);
        System.out.println("Table file " + table + ":");
        System.out.println(new String(Files.readAllBytes(table.toPath()), "UTF-8"));
    }
}
