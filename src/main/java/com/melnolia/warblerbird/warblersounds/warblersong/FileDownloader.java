/*
 * Handles one request at a time as a non-foreground worker. It checks for cancellation and for an
 * existing file, opens an HTTP connection, and rejects any answer other than 200 as well as the
 * listed MIME types. It then copies the body in 8192-byte chunks, broadcasting PROGRESS after each
 * chunk, and checks the cancel flag between chunks. Every result leaves as a broadcast.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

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
 * Downloads FROM_URI over HTTP into TO_PATH, sending ACCEPT_HEADER. An answer of one of the
 * UNACCEPTABLE_MIME_TYPES, a failed request or a CANCEL leaves no file behind; with OVERWRITE
 * false an existing file is not replaced. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the request's
 * extras.
 */
public class FileDownloader extends AudioCacheWorker {
    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    void handle(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled) {
            broadcast("CANCELLED", request);
            return;
        }
        // This check comes before the DOWNLOADING broadcast, so an existing file produces only
        // ERROR, and that file is left in place.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            request.putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + file);
            broadcast("ERROR", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request. Any code other than 200, other 2xx codes included, becomes an
            // IOException and so ends in ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" becomes "text/html". When the answer has no Content-Type
            // header, String.valueOf turns it into the string "null".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // This is -1 when the answer states no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the body. Because the cancel flag is checked
                // before each write, a CANCEL stops the copy within one chunk.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The counts are put on the request itself, so every later broadcast,
                    // DOWNLOADED included, carries the final counts. A 20000-byte body ends with
                    // PROGRESS_BYTES 20000, reached in chunks of at most 8192 bytes.
                    request.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", request);
                }
            }
            // By this point try-with-resources has already closed the file, so the delete below
            // removes a complete, closed file.
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException e) {
            // When OVERWRITE is true, this delete also removes the file that existed before the
            // download began.
            file.delete();
            // toString gives the class name and the message, for example "java.io.IOException:
            // HTTP 404 Not Found".
            request.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            broadcast("ERROR", request);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
