/*
 * Handles one download request at a time on the service's worker thread: it skips the work when
 * the target exists, otherwise fetches FROM_URI with an Accept header, rejects error statuses and
 * listed MIME types, and streams the body into a .part file beside TO_PATH. Each chunk is reported
 * as PROGRESS, and the part file is renamed onto TO_PATH only after the stream ends without
 * cancellation. Any IOException, including a failed rename, deletes the part file and reports
 * ERROR with the exception text.
 */
package com.velsafen.french.lessons;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, or CANCELLED (when stopped while it downloads) or ERROR. Every
 * broadcast carries the extras that the request came with.
 */
public class FileDownloader extends CancellableIntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private void send(Intent extras, String result) {
        broadcast("com.velsafen.french.lessons.FileDownloader.broadcast." + result, extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File to = new File(intent.getStringExtra("com.velsafen.french.lessons.extra.TO_PATH"));
        // OVERWRITE defaults to false, so an existing target is reported as DOWNLOADED without any
        // network access.
        if (to.exists() && !intent.getBooleanExtra("com.velsafen.french.lessons.extra.OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }

        // The download goes to the item's temporary path (AudioCacheMap.createTempPath) and
        // replaces TO_PATH only once it is complete.
        File part = new File(to.getPath() + AudioCacheMap.PARTIAL_SUFFIX);
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, an IOException, so it also ends
            // as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.velsafen.french.lessons.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.velsafen.french.lessons.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velsafen.french.lessons.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=UTF-8
            // is checked as text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // An unknown length is sent as 0, which AudioCacheService shows as no bar.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // The loop ends at end of stream, where read returns -1, or before the next read
                // once cancelled is set.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // Progress goes on a copy so these extras never reach the request intent used
                    // by later broadcasts; a 1 MB body sends at least 128 such broadcasts.
                    send(new Intent(intent)
                            .putExtra("com.velsafen.french.lessons.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.velsafen.french.lessons.extra.TOTAL_BYTES", total), "PROGRESS");
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                part.delete();
                send(intent, "CANCELLED");
            } else if (part.renameTo(to)) {
                send(intent, "DOWNLOADED");
            } else {
                throw new IOException("Unable to move " + part + " to " + to);
            }
        } catch (IOException e) {
            // Deleting a part file that was never created just returns false.
            part.delete();
            send(new Intent(intent).putExtra("com.velsafen.french.lessons.extra.ERROR_MESSAGE", e.toString()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
