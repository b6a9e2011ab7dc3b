/*
 * Handles one load request at a time on the worker thread, without a foreground notification. It
 * reads the named file into an AudioCacheMap, registers that map with AudioCacheService under the
 * same name, and reports the outcome through the worker's broadcast.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name: LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, each with FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        // Cancellation is checked once, before the read starts; a CANCEL that arrives during the
        // read no longer stops it.
        if (cancelled) {
            broadcast("CANCELLED", request);
            return;
        }
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            broadcast("LOADED", request);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", request);
        } catch (IOException e) {
            broadcast("ERROR", request);
        }
    }
}
