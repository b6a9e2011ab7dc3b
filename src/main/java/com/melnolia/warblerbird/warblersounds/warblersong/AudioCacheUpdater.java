/*
 * Runs as a foreground worker, one request at a time on its worker thread. It changes the chosen
 * map only through AudioCacheMap's locked setters, and then save writes the whole map, so entries
 * already in the file are kept.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ...AudioCacheUpdater.action.SET_DOWNLOADED: records the download of KEY at PATH in the cache
 * AUDIO_CACHE_FILENAME (the registered map, else its file, else a new map) and writes that cache
 * back: SAVED, CANCELLED or ERROR, carrying the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        if (cancelled) {
            broadcast("CANCELLED", request);
            return;
        }
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    // Only a missing file starts a fresh map. An unreadable file throws
                    // IOException, which ends in ERROR with nothing saved.
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // The new map has no listeners and is not registered anywhere; its only use is
                    // to be written out.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and saved are set first and the state last, so a status listener that
            // setItemState calls already sees the other two fields.
            cache.setItemPath(key, request.getStringExtra(EXTRA + "PATH"));
            cache.setItemSaved(key, true);
            cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The map is saved only after all three fields are set, so the file never holds a
            // partly updated entry.
            cache.save(this, fileName);
            broadcast("SAVED", request);
        } catch (IOException e) {
            broadcast("ERROR", request);
        }
    }
}
