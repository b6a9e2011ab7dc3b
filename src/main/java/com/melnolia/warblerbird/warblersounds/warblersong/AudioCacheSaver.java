/*
 * Handles one save request at a time as a foreground worker. It writes the map registered under
 * FILENAME to the private file of the same name and reports the outcome through the worker's
 * broadcast.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        // The map is looked up before the cancel check, but a cancelled request still writes
        // nothing.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cancelled) {
            broadcast("CANCELLED", request);
            return;
        }
        try {
            // A name with no registered map is reported as ERROR, in the same way as a failed
            // write.
            if (cache == null) {
                throw new IOException("No audio cache is registered as " + fileName);
            }
            cache.save(this, fileName);
            broadcast("SAVED", request);
        } catch (IOException e) {
            broadcast("ERROR", request);
        }
    }
}
