/*
 * A plain mutable holder with no locking of its own; AudioCacheMap changes its fields under the
 * map's lock. A new item has an empty path, the state READY, progress 0 and saved false.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

/**
 * One entry of an AudioCacheMap: where its file is, its state, its download progress and whether
 * the file has been saved (downloaded).
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public CacheItemState state = CacheItemState.READY;
    public int progress;
    public boolean saved;

    /**
     * Returns a new item on every call, so a caller that changes it affects no other caller.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
