/*
 * Runs an Android service that keeps a map of downloaded audio files keyed by source URI and
 * serves the AudioCacheApi calls from that map. Downloads, cache saves, cache loads and
 * cross-cache updates are handed to other components through intents. Their results come back as
 * local broadcasts, which the four inner receivers turn into item-state changes and this service's
 * own AudioCache broadcasts. Shared state ties this together: the current map and its name, a
 * static registry of maps by file name, the set of pending URIs with a count of active downloads,
 * and guard names that stop duplicate saves and loads. onCreate must run before any broadcast is
 * sent, and onDestroy unregisters receivers, saves if changed and detaches listeners, in that
 * order.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query delegates to cacheMap and returns an empty default ("", false or
 * CacheItem.empty()) when cacheMap is null, which is its state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may be called before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaver drops a second
     * request for the same name while it is set, and only a saver result carrying this exact name
     * is acted on. It is null until onCreate sets it to "".
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight, or "" when none; load() ignores a repeat
     * request for this name, and loader results are matched against it before they clear it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped by statusBroadcaster on every item state change and after a successful load or
     * merge. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from a confirmed save, to the time that save was requested. Example: a change at
     * 1000 and a save requested at 1500 give lastSaveTime 1500; a further change at 1600 is newer,
     * so the cache counts as unsaved again.
     */
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Incremented once per download handed to the downloader and decremented when a pending
     * download ends. When it reaches zero the cache is saved if changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads this service is waiting on; created on first use and set back to null
     * whenever it empties, which is why every reader checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more active download and shows the notification under a single fixed id, so
     * repeated calls replace the same foreground notification rather than adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide registry of cache maps keyed by cache file name, shared with anything that
     * calls getCache. It is created lazily on the first registration, so getCache returns null
     * until then.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * A null or empty name is ignored; a null cache removes the entry for that name instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void registerCache(String fileName, AudioCacheMap existingCache) {
        if(fileName != null && fileName.length() > 0) {
            if(AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }
            if(existingCache != null) {
                AudioCacheService.caches.put(fileName, existingCache);
            }
            else {
                AudioCacheService.caches.remove(fileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any registration has created the registry, or
     * when no map is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && AudioCacheService.caches != null ? AudioCacheService.caches.get(fileName) : null;
    }
    /**
     * Records a true flag under the key "notfound_" followed by the file name in this service's
     * private preferences. apply() writes it in the background, so the call does not wait for the
     * disk. Empty names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Strictly greater, so a save stamped at the same millisecond as the last change counts as
     * covering it.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves under currentCacheName; since startSaver ignores empty names, nothing is saved while
     * no cache has been switched to.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }
    /**
     * Local broadcasts reach only receivers registered in this app's process through
     * LocalBroadcastManager; all AudioCache events below use the default category so filters that
     * add it match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI", fromUri);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE extra is set, which is how it differs from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Same ERROR action as broadcastError, but carries the affected file or URI and a readable
     * message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a cached file is removed from disk, by the map's delete listener or by
     * deleteCachedFile's callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI", fromUri);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by downloadFile only, when the URI is cached and its file is still on disk, so no
     * download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI", fromUri);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Announces that a cache has been loaded or merged; after a merge the name sent is the file
     * that was merged in, not the current cache name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Shared by saver and loader cancellations; the FILENAME extra tells which cache it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Built once and reused, so anything set on it, such as content text or progress, stays until
     * overwritten. Its channel id "audio_cache" must match the channel onCreate creates on Android
     * O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * The saver intent carries only the name and a timestamp, so the map is published in the
     * registry under that name first. A second save of the name already being saved is dropped. A
     * different name starts another save and replaces savingFileName, so the earlier save's result
     * will no longer match.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(fileName, cache);
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME", fileName);
                    // The request time; the saver's SAVED result is read for this same extra and
                    // it becomes lastSaveTime.
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TIMESTAMP", System.currentTimeMillis());
                    savingFileName = fileName;
                    // Started as a foreground service through ContextCompat, which picks the
                    // platform call that suits the Android version.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * A set, so tracking the same URI twice keeps one entry.
     */
    private void trackPendingUrl(String url) {
        if(this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }
    /**
     * Null-safe on both the set and the URI, so it also answers false once the set has been
     * emptied and dropped.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Returns true when the URI is already pending, is served from a cached file that still
     * exists, or has been handed to the downloader. It returns false when there is no map, the URI
     * is null or empty, or a download is needed while offline. Only the hand-off path shows the
     * notification, increments activeDownloads and tracks the URI as pending.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // A repeat request while the first download runs starts nothing and leaves the active
        // count unchanged.
        if(this.isPending(fromUri)) {
            result = true;
        } else {

            if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // The cached branch is taken only when overwrite is false; overwrite true goes
                // straight to the re-download branch below even for cached URIs.
                if(!overwrite && cacheMap.isCached(fromUri)) {
                    // Already in cache
                    String path = cacheMap.getCachedPath(fromUri);
                    File file = new File(path);
                    // The map can list a URI as cached after its file was removed from disk, so
                    // the file itself is checked before the cache copy is trusted.
                    if (file.exists()) {
                        cacheMap.setItemState(fromUri, CacheItem.CacheItemState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        // Don't track pending URL
                        result = true;
                    } else if (ConnectivityChecker.isAvailable()) {
                        // Setting the state fires statusBroadcaster, which stamps lastChangeTime
                        // and sends a STATUS_CHANGE broadcast.
                        cacheMap.setItemState(fromUri, CacheItem.CacheItemState.QUEUED);
                        File dir = new File(cacheMap.getCacheDirectory());
                        // The result is ignored; mkdirs also returns false when the directory
                        // already exists, and the downloader is started either way.
                        dir.mkdirs();
                        String tempPath = cacheMap.createTempPath(fromUri);
                        // The item's path becomes the new temporary path, and the TO_PATH extra
                        // below is read from the map after this is set.
                        cacheMap.setItemPath(fromUri, tempPath);
                        // Show foreground notification while download is being processed
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        // Hand off to FileDownloader
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI", fromUri);
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache current at request time.
                        // FileDownloaderReceiver compares the same extra in downloader broadcasts
                        // with currentCacheName to decide whether a result belongs to the current
                        // cache.
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TIMESTAMP", System.currentTimeMillis());
                        // Added only when given; on DOWNLOADED with AUTOPLAY true the receiver
                        // sends whatever PendingIntent the broadcast carries.
                        if(autoplayIntent != null)
                            intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY_INTENT", autoplayIntent);
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.OVERWRITE", false);
                        // Alongside the audio Accept header, responses typed text/html are listed
                        // as not acceptable.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        // Tracked only after the downloader has been started, so isPending turns
                        // true for this URI from here on.
                        trackPendingUrl(fromUri);
                        result = true;
                    }
                } else if (ConnectivityChecker.isAvailable()) {
                    cacheMap.setItemState(fromUri, CacheItem.CacheItemState.QUEUED);
                    File dir = new File(cacheMap.getCacheDirectory());
                    dir.mkdirs();
                    String tempPath = cacheMap.createTempPath(fromUri);
                    cacheMap.setItemPath(fromUri, tempPath);
                    // Show foreground notification while download is being processed
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // Hand off to FileDownloader
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI", fromUri);
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null)
                        intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    trackPendingUrl(fromUri);
                    result = true;
                }
            }
        }

        return result;
    }
    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        if(cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }
    /**
     * A cache name to load once the in-flight save finishes. The saver receiver consumes it after
     * any save outcome, and a load of the same name clears it.
     */
    private String pendingLoadName = "";
    /**
     * Saves the current map under the given name, which need not be currentCacheName; a null or
     * empty name does nothing.
     */
    final void save(String cacheName) {
        startSaver(cacheName, cacheMap);
    }
    /**
     * Starts the loader with only the file name; a repeat of the load already in flight is ignored
     * until a loader result clears loadingFileName. Unlike saves, loads use a plain startService.
     */
    final void load(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            if (!cacheName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME", cacheName);
                loadingFileName = cacheName;
                startService(intent);
                // Clear pending load if requested load matches pending load
                if (cacheName.equals(pendingLoadName)) pendingLoadName = "";
            }
        }
    }
    /**
     * If the registry lacks the name, a new empty map becomes current at once, is registered, and
     * a load of the file starts; the old map is not merged into it. Otherwise the registered map
     * is adopted with its listeners pointed at this service, and the old map's items are merged in
     * when asked and the maps differ. Example: switchCache("b", true) with "b" registered merges
     * the current items into b's map and makes it current.
     */
    final void switchCache(String cacheName, boolean mergeOldCacheIntoNew) {
        AudioCacheMap newCache = AudioCacheService.getCache(cacheName);
        if(newCache == null) {
            newCache = cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            newCache.statusListener = statusBroadcaster;
            AudioCacheService.registerCache(cacheName, newCache);
            load(cacheName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            if(mergeOldCacheIntoNew && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set in both branches, so later saves, SAVE_CACHE and LOAD_CACHE fallbacks and downloader
        // matching all use the new name.
        currentCacheName = cacheName;
    }

    /**
     * Stays "" until switchCache runs; SAVE_CACHE and LOAD_CACHE fall back to it when their intent
     * has no file name.
     */
    String currentCacheName = "";
    /**
     * Called after the STATUS_CHANGE broadcast on every status change, and only when non-null.
     */
    private AudioCacheApi.AudioCacheStatusListener externalStatusListener;

    /**
     * Receives the outcome of deletions the map performs and turns it into a DELETED or ERROR
     * broadcast. It is declared above cacheMap because field initializers run in source order, and
     * the map constructor below receives it.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override public void onDelete(String fromUri, String toPath, boolean result) {
            if(result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The message is a string resource formatted with the path of the file that could
                // not be deleted.
                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Initial map, created when the service object is constructed. Its status listener is attached
     * in onCreate because statusBroadcaster is declared below and is still null at this point.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    /**
     * Bridges map status changes to the rest of the app. Every change marks the cache unsaved by
     * stamping lastChangeTime, then goes out as a STATUS_CHANGE broadcast and to the external
     * listener.
     */
    private AudioCacheApi.AudioCacheStatusListener statusBroadcaster = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast
            Intent intent = new Intent();
            intent.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, so receivers compare strings rather
            // than enum values.
            intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.STATUS", status.name());
            intent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            // Notify external listener
            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The four item setters below pass straight to the current map and do nothing when there is
     * none.
     */
    @Override
    public final void setItemProgress(String url, int progress) {
        if(cacheMap != null) {
            cacheMap.setItemProgress(url, progress);
        }
    }

    @Override
    public final void setItemSaved(String url, boolean saved) {
        if(cacheMap != null) {
            cacheMap.setItemSaved(url, saved);
        }
    }

    @Override
    public final void updateItem(String url, int progress, CacheItem.CacheItemState status) {
        if(cacheMap != null) {
            cacheMap.updateItem(url, progress, status);
        }
    }

    @Override
    public final void setItemState(String url, CacheItem.CacheItemState status) {
        if(cacheMap != null) {
            cacheMap.setItemState(url, status);
        }
    }

    /**
     * Returns true once the URI is found cached, whether or not a file was deleted, including when
     * its path is empty. It returns false when there is no map, the URI is empty, the device is
     * offline, or the URI is not cached. A missing file just resets the item synchronously with no
     * DELETED broadcast. An existing file is deleted asynchronously and reported later.
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        boolean result = false;

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if(ConnectivityChecker.isAvailable()) {
                // Delete the local file as well
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getCachedPath(fromUri);
                    // These are final copies so the asynchronous callback can use them. It updates
                    // the map that held the file, even after a switch or onDestroy.
                    final String fileName = fromUri;
                    final AudioCacheMap map = cacheMap;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        map.setItemSaved(fileName, false);
                                        map.setItemState(fileName, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The deletion runs asynchronously; the item update and the DELETED or
                            // ERROR broadcast happen later in onResult, not before this method
                            // returns.
                            deleter.execute(path);
                        } else {
                            // With no file on disk, only the map is updated: it is marked not
                            // saved and READY, and no broadcast is sent.
                            cacheMap.setItemSaved(fromUri, false);
                            cacheMap.setItemState(fromUri, CacheItem.CacheItemState.READY);
                        }
                    }
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getCachedPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getCachedFileName(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getCachedFileName(fromUri);
        }
        return "";
    }

    /**
     * Shorthand for a download that does not overwrite, does not autoplay and carries no autoplay
     * intent.
     */
    @Override
    public final boolean download(String fromUri) {
        return this.downloadFile(fromUri, false, false, null);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is obtained first because every receiver registration below needs it.
     * The notification channel is created before any download can post a notification. The map
     * gets its status listener, and each receiver is registered only if not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id is ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, and with badge, lights and vibration off,
            // so download progress stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Use default cache if not already set and connect listeners
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        // Set up broadcast receivers
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save can be in flight for a fresh receiver, so the guard starts empty and the
            // first save is not dropped.
            savingFileName = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise clears the load guard so the first load is not treated as a repeat.
            loadingFileName = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action, which must be non-null. START, SET_ITEM and unknown
     * actions do nothing beyond keeping the service started. DOWNLOAD and DELETE ignore the
     * boolean result of the calls they make.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Respond to intent based on action
        if (action.equals("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache name; if that is
            // empty as well, save() receives an empty name and does nothing.
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheName = currentCacheName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always runs; with it true, the save runs only
            // when a change is newer than the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(cacheName);
            }
        }
        else if (action.equals("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheName = currentCacheName;
            }
            load(cacheName);
        }
        else if (action.equals("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is optional; null is passed through and then left out of
            // the downloader intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // If Android kills the service, it is not restarted with a null intent, which this method
        // could not dispatch since it reads the action unconditionally.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered before the final save, so the result of that save is never seen
     * by this instance. The save runs before cacheMap is nulled because startSaver registers that
     * map for the saver. Listeners are then detached, because the map can stay in the static
     * registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        // Disregard and unregister all listeners
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save current cache if changed before destroying
        saveIfChanged();

        // Disconnect listeners
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Maps downloader broadcasts onto the cache. A result counts as current when its
     * AUDIO_CACHE_FILENAME equals currentCacheName; otherwise it is still applied when the current
     * map tracks the URI. Active-download bookkeeping runs only for current or pending URIs, and
     * any DOWNLOADED result that is not current is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String cacheName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name extra leaves current false, so the result then applies only
            // through the tracked check.
            if(cacheName != null && cacheName.equals(currentCacheName)) {
                current = true;
            }

            // This chain is separate from the one below it, but each action matches at most one
            // branch, so only one block runs per broadcast.
            if ("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH");
                        cacheMap.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Marks the URI pending without touching activeDownloads, so a download
                        // started elsewhere for a tracked URI can end with one more decrement than
                        // increments; the clamp to zero below absorbs that.
                        trackPendingUrl(fromUri);
                        // Broadcast
                        Intent downloading = new Intent();
                        downloading.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            // Marks the item saved and DOWNLOADED, fires the autoplay intent when requested,
            // clears the pending entry, rebroadcasts as AudioCache DOWNLOADED, and closes out the
            // active count when the download was this service's own.
            if ("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH");
                        cacheMap.setItemSaved(fromUri, true);
                        cacheMap.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // Call autoplay intent
                        boolean autoplay = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws here; it is ignored so the
                                    // rest of the bookkeeping still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Swallow
                                }
                            }
                        }
                        // Must be computed before the pending entry is removed just below, because
                        // isPending would answer false afterwards.
                        boolean trackedByThisCache = current || isPending(fromUri);
                        // Remove from pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast
                        broadcastDownloaded(fromUri, toPath);
                        // Handle tracked
                        if (trackedByThisCache) {
                            // Update pending count and stop service if zero
                            activeDownloads--;
                            // When the last active download ends, the cache is saved if changed
                            // and the foreground notification is removed with it; the count is
                            // reset to zero so it never stays negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Forward to AudioCacheUpdater when the download belongs to another cache
                    if(!current) {
                        String cachePath = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && cachePath != null && !cachePath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, autoplay ones included,
                            // and then the updater's own KEY and PATH extras and the cache name
                            // are added.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.PATH", cachePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            // The file name shown is the text after the last forward slash, else
                            // after the last backslash, else the whole path. Example:
                            // "/data/cache/song.mp3" gives "song.mp3" and "song.mp3" stays as it
                            // is.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
                            if (slashIndex >= 0) {
                                slashIndex++;
                                fileName = toPath.substring(slashIndex);
                            } else {
                                fileName = toPath;
                            }
                        }
                        // Notify
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the foreground notification's id, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isTracked(fromUri)) {
                        cacheMap.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        // Pending and active-count bookkeeping runs only for downloads tagged with
                        // the current cache or still pending here.
                        if (current || isPending(fromUri)) {
                            // Remove from pending
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Update pending count and stop service if zero
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isTracked(fromUri)) {
                        cacheMap.setItemState(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.ERROR_MESSAGE");
                        if (errorMessage == null || errorMessage.length() == 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        if (current || isPending(fromUri)) {
                            // Remove from pending
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Update pending count and stop service if zero
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts only on saver results whose FILENAME equals savingFileName, so results of superseded
     * saves are ignored. Whatever the outcome, the guard is cleared so the next save can start,
     * and a load waiting in pendingLoadName is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
                if(saveFileName != null && saveFileName.equals(savingFileName)) {
                    // Only a confirmed save updates lastSaveTime, to the time the save was asked
                    // for: changes made while it ran, and after a cancel or an error, still count
                    // as unsaved.
                    lastSaveTime = intent.getLongExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent result = new Intent();
                    result.setAction("com.melnolia.warblerbird.warblersounds.warblersong.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME", saveFileName);
                    localBroadcastManager.sendBroadcast(result);
                    // Reset saving state
                    savingFileName = "";

                    // Load pending cache, if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // The waiting load starts only after the save, so the file it reads has
                        // been written; the name is cleared afterwards.
                        load(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
                if(saveFileName != null && saveFileName.equals(savingFileName)) {
                    broadcastCancelled(saveFileName);
                    // Reset saving state
                    savingFileName = "";

                    // Load pending cache, if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        load(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
                if(saveFileName != null && saveFileName.equals(savingFileName)) {
                    broadcastError();
                    // Reset saving state
                    savingFileName = "";

                    // Load pending cache, if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        load(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    /**
     * Applies loader results. A MERGE_AND_DELETE load of another file folds that file's map into
     * the current cache. A plain load of the current cache installs the loaded map. Loads of other
     * caches only clear the guard. Cancel, not-found and error results clear the guard only when
     * they match the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.MERGE_AND_DELETE", false);

                boolean mergeSuccess = false;
                String loadedFileName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
                if(loadedFileName != null && loadedFileName.length() > 0) {
                    // Merge-and-delete of current "a" with loaded "b": b's registered map receives
                    // a's items and becomes current, and is registered under "a". File "b" is
                    // deleted, flagged not found, and removed from the registry.
                    if(mergeAndDelete) {
                        if(loadedFileName != null && loadedFileName.length() > 0 && !loadedFileName.equals(currentCacheName)) {
                            AudioCacheMap otherCache = AudioCacheService.getCache(loadedFileName);
                            if(otherCache != null) {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusBroadcaster;
                                // Merge the current cache into the loaded one
                                if(otherCache != cacheMap && cacheMap != null) {
                                    otherCache.mergeFrom(cacheMap);
                                }
                                // Use the loaded cache as the current one
                                cacheMap = otherCache;
                                // Re-registered under the current name so later saves and getCache
                                // calls for that name reach the merged map.
                                AudioCacheService.registerCache(currentCacheName, cacheMap);
                                // The loaded cache's file in the app's private files directory;
                                // its deletion runs in the background and its result is ignored.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(loadedFileName);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Swallow
                                        }
                                    });
                                    deleter.execute(cachePath);
                                }
                                // Flags the merged file as not found even when it was absent from
                                // disk and nothing was deleted.
                                markNotFound(AudioCacheService.this, loadedFileName);
                                // Remove the other cache from the registry since it is no longer needed.
                                if(loadedFileName != null && loadedFileName.length() > 0 && AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(loadedFileName);
                                }
                                mergeSuccess = true;
                            }
                        }
                    }
                }
                // After a merge the cache counts as changed so the next save writes the merged
                // map; the LOADED broadcast carries the merged file's name.
                if(mergeSuccess) {
                    lastChangeTime = System.currentTimeMillis();
                    // Reload to ensure merged cache is displayed
                    broadcastLoaded(loadedFileName);
                } else if(!mergeAndDelete && loadedFileName != null && loadedFileName.length() > 0 && loadedFileName.equals(currentCacheName)) {
                    switchCache(loadedFileName, true);
                    // Clear pending load if requested load matches pending load
                    if (loadedFileName.equals(pendingLoadName)) pendingLoadName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(loadedFileName);
                    loadingFileName = "";
                } else if(loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                    // A load of another cache only registers its map, and a later load of it runs again.
                    loadingFileName = "";
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not broadcast.
                if(!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles results of forwarded downloads that belong to another cache. A SAVED result always
     * produces an AudioCache DOWNLOADED broadcast, and autoplay fires when requested.
     * Active-download bookkeeping runs only when the URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY and PATH are the URI and file path read from the result, the same extra
                // names this service sets when it forwards a download.
                String key = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.PATH");
                    // Call autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Fire the autoplay intent if autoplay requested
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Swallow
                            }
                        }
                    }
                    // Handle pending download
                    if (isPending(key)) {
                        // Remove from pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast
                        broadcastDownloaded(key, path);
                        // Update pending count and stop service if zero
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Just broadcast the downloaded file
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove from pending
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Update pending count and stop service if zero
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.melnolia.warblerbird.warblersounds.warblersong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melnolia.warblerbird.warblersounds.warblersong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove from pending
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Update pending count and stop service if zero
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
