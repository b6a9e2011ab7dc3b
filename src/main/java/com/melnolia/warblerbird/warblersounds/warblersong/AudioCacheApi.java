/*
 * Declares what a bound client calls on the audio cache: starting and deleting downloads, reading
 * the CacheItem tracked for a URL, and changing its path-less fields. AudioCacheStatusListener is
 * how state changes come back to the caller.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache, implemented by AudioCacheService.
 */
public interface AudioCacheApi {
    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean download(String fromUri);
    boolean deleteCachedFile(String fromUri);
    String getCacheDirectory();
    CacheItem getItem(String fromUri);
    boolean isTracked(String fromUri);
    boolean isCached(String fromUri);
    String getCachedPath(String fromUri);
    String getCachedFileName(String fromUri);
    void setItemState(String url, CacheItem.CacheItemState status);
    void setItemSaved(String url, boolean saved);
    void setItemProgress(String url, int progress);
    void updateItem(String url, int progress, CacheItem.CacheItemState status);

    /**
     * AudioCacheMap.setItemState calls this after each state change, on the caller's thread and
     * outside the map's lock.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState status);
    }
}
