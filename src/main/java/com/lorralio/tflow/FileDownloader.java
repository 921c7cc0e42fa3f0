/*
 * An IntentService that downloads one file at a time: each start intent waits in the queue until
 * the one before it has finished. It first applies the OVERWRITE rule, then sends the request with
 * an optional Accept header, then rejects a status outside 200–299 and any listed content type.
 * Next it broadcasts DOWNLOADING, streams the body into TO_PATH with timed PROGRESS broadcasts,
 * and ends with DOWNLOADED. Any IOException on the way removes the partial file and ends in ERROR
 * with the exception's text. Every broadcast carries the extras of the start intent, so a receiver
 * can tell the downloads apart by FROM_URI or TO_PATH.
 */
package com.lorralio.tflow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time on its worker thread, from FROM_URI into TO_PATH, and reports what
 * happens through local broadcasts that carry all extras of its start intent.
 */

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.lorralio.tflow.extra.TO_PATH"));
        // fileCreated keeps the error path from deleting a file that this run never opened, such
        // as one that the OVERWRITE check refused.
        boolean fileCreated = false;
        HttpURLConnection connection = null;
        try {
            // A file already at the path is only replaced when OVERWRITE is set.
            if (!intent.getBooleanExtra("com.lorralio.tflow.extra.OVERWRITE", false) && file.exists())
                throw new IOException("File exists: " + file.getPath());

            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
            // ends in an ERROR broadcast like any failed download.
            connection = (HttpURLConnection) new URL(fromURL).openConnection();
            String accept = intent.getStringExtra("com.lorralio.tflow.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            // For example, a 404 ends here with "HTTP 404 Not Found" before any file is opened,
            // and no DOWNLOADING broadcast is sent.
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());

            // The Content-Type is compared without its parameters, such as "; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.lorralio.tflow.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type: " + contentType);

            // DOWNLOADING goes out only after every check has passed, so a receiver can get ERROR
            // without ever getting DOWNLOADING.
            sendResult(intent, "com.lorralio.tflow.FileDownloader.broadcast.DOWNLOADING");

            // getContentLength gives -1 when the length is unknown, or when it doesn't fit in an
            // int, and that becomes 0 here; a TOTAL_BYTES of 0 therefore means no known total.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytesRead = 0;
            // Starting from 0 makes the first chunk read always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // Set only once the file is open, so a failure to open it deletes nothing.
                fileCreated = true;
                // The loop ends when read returns -1. The last PROGRESS can fall short of the full
                // size when the last chunks arrive within 200 ms of it, so only DOWNLOADED marks a
                // whole file.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // Progress goes out at most every 200 ms.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 200) {
                        lastProgressTime = now;
                        Intent progress = result(intent, "com.lorralio.tflow.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.lorralio.tflow.extra.PROGRESS_BYTES", bytesRead);
                        progress.putExtra("com.lorralio.tflow.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Sent after the try-with-resources has closed the file, so the data is written out
            // before anyone is told it is done.
            sendResult(intent, "com.lorralio.tflow.FileDownloader.broadcast.DOWNLOADED");

        } catch (IOException e) {
            // A partial file is not kept.
            if (fileCreated)
                file.delete();
            Intent error = result(intent, "com.lorralio.tflow.FileDownloader.broadcast.ERROR");
            // toString gives the exception's class name followed by its message, for example
            // "java.io.IOException: HTTP 404 Not Found".
            error.putExtra("com.lorralio.tflow.extra.ERROR_MESSAGE", e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // Returns a broadcast with the action given and all extras of the start intent.
    private static Intent result(Intent startIntent, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        return intent;
    }

    private void sendResult(Intent startIntent, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(startIntent, action));
    }
}
