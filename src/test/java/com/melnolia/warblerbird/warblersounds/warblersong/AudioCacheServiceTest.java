/*
 * Robolectric tests that run AudioCacheService and its real worker IntentServices against a local
 * HTTP server on 127.0.0.1. setUp starts the server and records every AudioCache broadcast. Each
 * test drives the service through start() intents or through the bound object, and deliver() then
 * runs every worker that was started. AsyncTasks run inline and idle() flushes the main looper, so
 * all work has finished before the assertions. tearDown destroys the service and clears, through
 * the static registerCache, every cache name the tests use.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache jobs, each started by AudioCacheService's own intents or bound calls. The test
 * plays Android's part: deliver() hands every service intent that the code starts to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String PKG = "com.melnolia.warblerbird.warblersounds.warblersong.";
    static final String EXTRA = PKG + "extra.";
    /**
     * 20000 bytes is more than two 8192-byte buffers, so a download sends several PROGRESS
     * broadcasts. setUp fills the array with a byte pattern so the downloaded copy can be compared
     * byte by byte.
     */
    static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as the recorder receives broadcasts, and read only after idle().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * An AtomicInteger because the HTTP handler runs on the server's own thread.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The Accept header of the last request; null if the request sent none.
     */
    private String acceptHeader;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Android hands the app's cache directory to its process as java.io.tmpdir.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // AsyncTasks run on the calling thread, so their work and their callbacks finish before
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /missing get 404 with no body. Paths starting with /page get
            // 200, the song bytes and an HTML content type. Every other path gets the song as
            // audio/mpeg.
            byte[] body = path.startsWith("/missing") ? new byte[0] : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // In HttpServer, -1 means no body and 0 would mean chunked, so an empty body is sent
            // as -1.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only AudioCache.broadcast actions are recorded. A worker's own broadcasts, such as
        // FileDownloader.broadcast.PROGRESS, need a separate receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter("DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"));
        // Only created here; each test starts the service itself through start().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one per process: this test's receivers leave it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        for (String name : new String[] {"songs", "first", "second", "library", "old", "kept", "x"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private static IntentFilter filter(String... results) {
        IntentFilter filter = new IntentFilter();
        for (String result : results) {
            // Worker broadcasts carry CATEGORY_DEFAULT, and an intent's categories must all be in
            // the filter, so the filter needs that category too.
            filter.addAction(PKG + "AudioCache.broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Calls onBind directly with an empty intent, then unwraps the service from the
        // ServiceBinder.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent action(String name) {
        return new Intent(PKG + "AudioCache.action." + name);
    }

    private void start(Intent intent) {
        // Calls onStartCommand on the existing service with flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Android's part: starts each service that the app asked for, until none is left. */
    private void deliver() throws Exception {
        idle();
        // Pops each queued start intent and builds the IntentService class named in its component.
        // A worker may start further services, so the loop idles the main looper and checks again
        // until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> results() {
        List<String> results = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, ...AudioCache.broadcast.SAVED becomes "SAVED".
            results.add(intent.getAction().substring((PKG + "AudioCache.broadcast.").length()));
        }
        return results;
    }

    private void download(String url) throws Exception {
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        deliver();
    }

    private AudioCacheMap savedCache(String name) throws Exception {
        // Reads the file on disk rather than the service's registered map.
        return AudioCacheMap.load(app, name);
    }

    /** Out of the foreground, with no download notification shown. */
    private void assertNotInForeground() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks both the service's foreground notification and the download notification posted
        // under its id.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void boundServiceChangesAndReportsItems() {
        String url = url("a.mp3");
        assertFalse(service.isTracked(url));
        // Two state changes give two STATUS broadcasts, each carrying the URL as FILE and the
        // state's name as STATUS.
        service.setItemState(url, CacheItem.CacheItemState.QUEUED);
        service.updateItem(url, 40, CacheItem.CacheItemState.DOWNLOADING);
        idle();
        assertTrue(service.isTracked(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, service.getItem(url).state);
        assertEquals(40, service.getItem(url).progress);
        assertEquals(2, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void downloadsSongIntoCacheAndSavesIt() throws Exception {
        service.switchCache("songs", false);
        String url = url("song.mp3");
        // Its broadcast is found later by the action "autoplay".
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The service is already in the foreground right after the start command, before any
        // worker has run.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // The progress notification is shown while the download runs; leaving the foreground removes it.
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the notification at each progress broadcast, since it is removed once
                // the download ends.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter(PKG + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
        deliver();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);

        CacheItem item = service.getItem(url);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getCachedPath(url));
        assertEquals("song.mp3", service.getCachedFileName(url));
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertEquals("audio/*", acceptHeader);
        assertTrue(results().containsAll(List.of("DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED")));
        // The last progress notification shows 20000 of 20000 bytes and the file name as its text.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("song.mp3", last.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished download is also saved to the "songs" file, not only kept in memory.
        assertTrue(savedCache("songs").isCached(url));
    }

    @Test
    public void cachedSongIsNotFetchedAgainUntilItsFileIsGone() throws Exception {
        service.switchCache("songs", false);
        String url = url("song.mp3");
        download(url);
        broadcasts.clear();
        download(url);
        // A second download of a cached URL makes no HTTP request; it only broadcasts
        // STATUS_CHANGE and ALREADY_IN_CACHE.
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), results());
        assertEquals(1, requests.get());
        assertNotInForeground();

        // Once the file is deleted, the same URL is fetched again, so the request count becomes 2
        // and the saved cache keeps the same path.
        assertTrue(new File(service.getCachedPath(url)).delete());
        download(url);
        assertEquals(2, requests.get());
        assertTrue(new File(service.getCachedPath(url)).exists());
        assertEquals(service.getCachedPath(url), savedCache("songs").getCachedPath(url));
        assertNotInForeground();
    }

    @Test
    public void downloadIsRefusedOfflineOrWithoutUri() {
        // An empty URI is refused without starting anything.
        assertFalse(service.download(""));
        assertNotInForeground();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected network plus a CONNECTIVITY_ACTION broadcast turn ConnectivityChecker's
        // static flag off, so the download is refused.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        try {
            assertFalse(service.download(url("song.mp3")));
            assertNull(shadowOf(app).getNextStartedService());
            assertNotInForeground();
        } finally {
            // Restores the connection, since the flag is static and would otherwise carry over
            // into later tests.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
        assertTrue(ConnectivityChecker.isAvailable());
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorWithNoFile() throws Exception {
        // page.mp3 fails the MIME check because of its text/html answer, and missing.mp3 fails on
        // the 404.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String url = url(name);
            download(url);
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url).state);
            assertFalse(new File(service.getCachedPath(url)).exists());
            assertFalse(service.isCached(url));
        }
        assertEquals(2, results().stream().filter("ERROR"::equals).count());
    }

    @Test
    public void pendingUrlIsAskedOnceAndCancelEndsInCancelled() throws Exception {
        String url = url("song.mp3");
        // The second call for a URL that is still pending returns true, but starts no second
        // worker.
        assertTrue(service.download(url));
        assertTrue(service.download(url));
        Intent request = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The CANCEL goes through onStartCommand before onHandleIntent, so handle sees the flag at
        // its first check and makes no HTTP request.
        downloader.onStartCommand(new Intent(PKG + "FileDownloader.action.CANCEL"), 0, 1);
        downloader.onHandleIntent(request);
        idle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertEquals(0, requests.get());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = url("song.mp3");
        download(url);
        String path = service.getCachedPath(url);
        // No worker is needed for a delete; idle() is enough for it to finish.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        idle();
        assertFalse(new File(path).exists());
        assertEquals(path, broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("DELETED", results().get(results().size() - 1));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void leastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
        String url = url("song.mp3");
        download(url);
        String path = service.getCachedPath(url);
        // defaultCacheSize new URLs on top of the song push the size one past the limit, which
        // evicts the song as the least recently used entry.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemState(url("other" + i + ".mp3"), CacheItem.CacheItemState.READY);
        }
        idle();
        assertFalse(service.isTracked(url));
        assertFalse(new File(path).exists());
        // The DELETED broadcast carries the evicted URL as FROM_URI.
        Intent deleted = broadcasts.stream().filter(b -> b.getAction().endsWith("DELETED")).findFirst().get();
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void saveCacheWritesMapAndSkipsWhenUnchanged() throws Exception {
        String url = url("a.mp3");
        service.setItemState(url, CacheItem.CacheItemState.QUEUED);
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x"));
        deliver();
        assertEquals("x", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", results().get(results().size() - 1));
        assertEquals(CacheItem.CacheItemState.QUEUED, savedCache("x").getItem(url).state);

        // Nothing has changed since the last save, so ONLY_IF_CHANGED starts no saver.
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheAndLoadCacheReadSavedCache() throws Exception {
        String url = url("a.mp3");
        // Builds and saves a cache file directly, so the service finds it on disk.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setItemPath(url, "/music/a.mp3");
        saved.setItemSaved(url, true);
        saved.setItemState(url, CacheItem.CacheItemState.DOWNLOADED);
        saved.save(app, "library");

        service.switchCache("library", false);
        deliver();
        assertEquals(List.of("LOADED"), results());
        assertTrue(service.isCached(url));
        assertEquals("/music/a.mp3", service.getCachedPath(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(url).state);

        // LOAD_CACHE reloads the current cache name and broadcasts LOADED a second time.
        start(action("LOAD_CACHE"));
        deliver();
        assertEquals(List.of("LOADED", "LOADED"), results());
        assertTrue(service.isCached(url));
    }

    @Test
    public void missingOrUnreadableCacheFileEndsInError() throws Exception {
        try (FileOutputStream out = app.openFileOutput("old", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        // Both the missing "first" file and the unparseable "old" file are reported as ERROR.
        service.switchCache("first", false);
        deliver();
        service.switchCache("old", false);
        deliver();
        assertEquals(List.of("ERROR", "ERROR"), results());
    }

    @Test
    public void mergeAndDeleteAbsorbsOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemState(url("old.mp3"), CacheItem.CacheItemState.DOWNLOADED);
        old.save(app, "old");
        service.setItemState(url("new.mp3"), CacheItem.CacheItemState.READY);

        // Runs the loader directly with MERGE_AND_DELETE. The old entries are merged into the
        // current map, the old file is removed, and the preference notfound_old is set.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent()
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        idle();
        assertTrue(service.isTracked(url("old.mp3")));
        assertTrue(service.isTracked(url("new.mp3")));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
        assertTrue(results().contains("LOADED"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByUpdater() throws Exception {
        service.switchCache("first", false);
        String url = url("song.mp3");
        // The download starts under "first", and the switch to "second" happens before the worker
        // runs. The updater records the download in first's file, and the now-current map never
        // tracks the URL.
        service.download(url);
        service.switchCache("second", false);
        deliver();

        AudioCacheMap first = savedCache("first");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, first.getItem(url).state);
        assertTrue(new File(first.getCachedPath(url)).exists());
        assertFalse(service.isTracked(url));
        assertTrue(results().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saverAndLoaderCancelsEndInCancelled() throws Exception {
        // Two workers are queued, the saver by SAVE_CACHE and the loader by switchCache, and they
        // are popped in that order.
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x"));
        service.switchCache("first", false);
        for (String worker : new String[] {"AudioCacheSaver", "AudioCacheLoader"}) {
            Intent request = shadowOf(app).getNextStartedService();
            AudioCacheWorker cancelled = (AudioCacheWorker) Robolectric.buildIntentService(
                    Class.forName(PKG + worker).asSubclass(AudioCacheWorker.class), request).create().get();
            cancelled.onStartCommand(new Intent(PKG + worker + ".action.CANCEL"), 0, 1);
            cancelled.onHandleIntent(request);
            idle();
        }
        assertEquals(List.of("CANCELLED", "CANCELLED"), results());
        // The cancelled saver wrote nothing, so no file "x" exists.
        assertFalse(app.getFileStreamPath("x").exists());
    }

    @Test
    public void stoppingServiceSavesChangedCache() throws Exception {
        service.switchCache("kept", false);
        deliver();
        service.setItemState(url("a.mp3"), CacheItem.CacheItemState.READY);
        // Destroying the service starts a saver for the changed cache, and deliver() then runs
        // that saver.
        controller.destroy();
        deliver();
        assertTrue(savedCache("kept").isTracked(url("a.mp3")));
    }
}
