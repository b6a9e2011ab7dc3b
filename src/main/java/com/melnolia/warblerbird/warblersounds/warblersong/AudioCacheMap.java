/*
 * Keeps a CacheItem per URL in an access-ordered LinkedHashMap, so every get or put of a key moves
 * that entry to the most recent end. When a put pushes the size past maxSize, removeEldestEntry
 * drops the least recent entry, deletes its file and tells deleteListener. Setters go through
 * track, which creates an entry on first use; getters hand out CacheItem.empty() for unknown URLs
 * and add nothing. toJson and putAll convert to and from a JSON array, and save, load and
 * mergeFrom build on them. Public methods lock on the map itself, and setItemState calls
 * statusListener only after releasing that lock.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each URL, at most maxSize of them. When a new entry would
 * exceed that size, the least recently used entry goes, and its file is deleted.
 * A cache is saved as a JSON array of its entries, least recently used first:
 * [{"url": ..., "path": ..., "state": ..., "progress": ..., "saved": ...}, ...]
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDelete(String fromUri, String toPath, boolean result);
    }

    /**
     * With maxSize 0, each entry that track puts is evicted within the same put, so this map
     * always stays empty. Because the new item's path is still empty at that moment, no file is
     * touched and no listener is called.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public AudioCacheApi.AudioCacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;
    /**
     * Created with access order, so a get on an existing key counts as a use and changes which
     * entry is evicted next.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75f are the usual HashMap defaults; the third argument, true, selects access
        // order instead of insertion order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after the new entry is inserted. For example, with maxSize 3 the fourth
                // put gives size 4 > 3, and the eldest entry goes, so at most maxSize entries
                // stay.
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().path;
                // An entry that was never given a file is dropped without touching the disk or
                // calling the listener.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that was already gone counts as deleted, so the listener hears true
                    // in that case too.
                    boolean deleted = file.delete() || !file.exists();
                    // The field is read at eviction time, so a listener set after construction is
                    // used. This code runs inside put, and so inside the caller's lock.
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The folder of the downloaded files, inside the app's cache directory, which Android hands
     * every app process as java.io.tmpdir.
     */
    public String getCacheDirectory() {
        // Only builds the path; nothing here creates the folder.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory, named after the URL's file name, that neither a file nor
     * another entry holds yet.
     */
    public synchronized String createTempPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // "song.mp3" gives the base "song" and the extension ".mp3". Requiring dot > 0 means a
        // name like ".mp3" keeps the whole name as its base and gets no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        // Tries song.mp3, then song-1.mp3, song-2.mp3 and so on, until neither a file on disk nor
        // a tracked entry holds the path. The path is only checked here; setItemPath is what
        // records it.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Scans every entry, so the cost is linear in the map's size. Its only caller holds the lock.
     * Iterating over values does not change the access order.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        // An untracked URL gets the empty item, so the answer is false. A tracked one also becomes
        // the most recently used entry.
        return getItem(url).saved;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A known URL gives the live item, which callers can change. An unknown URL gives a new
        // item on every call; that item is not stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getCachedPath(String url) {
        return getItem(url).path;
    }

    public synchronized String getCachedFileName(String url) {
        // An untracked URL has an empty path, so the name returned is empty too.
        return new File(getItem(url).path).getName();
    }

    /**
     * The caller must hold the lock. Inserting a new entry can evict the least recent one inside
     * this put, deleting that entry's file.
     */
    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setItemPath(String url, String path) {
        track(url).path = path;
    }

    public synchronized void setItemSaved(String url, boolean saved) {
        track(url).saved = saved;
    }

    public synchronized void setItemProgress(String url, int progress) {
        track(url).progress = progress;
    }

    /**
     * The listener is called after the lock is released, on the caller's thread, even when the
     * state did not actually change.
     */
    public void setItemState(String url, CacheItem.CacheItemState state) {
        synchronized (this) {
            track(url).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    /**
     * The two steps take the lock separately, so another thread can see the new progress paired
     * with the old state in between. Only the state change reaches the listener.
     */
    public void updateItem(String url, int progress, CacheItem.CacheItemState state) {
        setItemProgress(url, progress);
        setItemState(url, state);
    }

    /**
     * Takes the other map's entries; they replace entries of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under that map's own lock before this lock is taken,
        // so the two locks are never held at the same time. Entries are put least recent first, so
        // they become the most recent ones here in the same relative order, and they may evict
        // this map's older entries.
        JSONArray entries = other.toJson();
        synchronized (this) {
            putAll(entries);
        }
    }

    /**
     * Iterating entrySet does not reorder the map, so the array runs from the least recently used
     * entry to the most recently used.
     */
    private synchronized JSONArray toJson() {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path)
                        .put("state", item.state.name()).put("progress", item.progress).put("saved", item.saved));
            }
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked exception, so toJson declares
            // nothing.
            throw new IllegalStateException(e);
        }
        return array;
    }

    private void putAll(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = entry.optString("path");
            // A missing "state" falls back to the new item's READY. An unknown name makes valueOf
            // throw IllegalArgumentException, which load turns into an IOException.
            item.state = CacheItem.CacheItemState.valueOf(entry.optString("state", item.state.name()));
            // A missing "progress" gives 0, a missing "saved" gives false, and a missing "path"
            // gives an empty path.
            item.progress = entry.optInt("progress");
            item.saved = entry.optBoolean("saved");
            // Each put goes through removeEldestEntry, so loading more than maxSize entries keeps
            // only the last maxSize of them and deletes the files of the earlier ones.
            items.put(entry.optString("url"), item);
        }
    }

    /**
     * Writes this map to the named file of the app's private files.
     */
    void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // toJson takes this map's lock only while building the array; the write to the file
            // happens after the lock is released.
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map of defaultCacheSize() entries from the named file of the app's private files.
     * A missing file throws FileNotFoundException, an unreadable one IOException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The loaded map has no delete listener, so files of entries evicted while loading are
        // deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (FileInputStream in = context.openFileInput(fileName)) {
            // The buffer is sized from the file length up front, and readFully then fills exactly
            // that many bytes.
            byte[] data = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(data);
            map.putAll(new JSONArray(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException | RuntimeException e) {
            throw new IOException("Unreadable audio cache " + fileName, e);
        }
        return map;
    }
}
