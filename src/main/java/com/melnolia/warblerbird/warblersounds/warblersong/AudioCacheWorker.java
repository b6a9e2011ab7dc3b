/*
 * Builds on IntentService. onStartCommand runs on the main thread as soon as each intent arrives,
 * while onHandleIntent runs the queued intents one by one on the worker thread. That is why a
 * CANCEL sets the volatile flag right away, even while the request it stops is still waiting or
 * running. Nothing in these workers clears the flag, so every later request to the same service
 * instance also ends as CANCELLED.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each handles
 * one request at a time on its worker thread, ...&lt;Name&gt;.action.CANCEL marks it cancelled in
 * onStartCommand (as the PlaylistManager does), and each result goes out as the local broadcast
 * ...&lt;Name&gt;.broadcast.&lt;RESULT&gt;, carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * The prefix of every extra the workers read. broadcast copies these extras onto each result
     * it sends.
     */
    static final String EXTRA = "com.melnolia.warblerbird.warblersounds.warblersong.extra.";
    private final String prefix;
    private final boolean foreground;
    /**
     * Volatile because it is written on the main thread in onStartCommand and read on the worker
     * thread during handle.
     */
    volatile boolean cancelled;

    /**
     * foreground: AudioCacheService starts this worker with startForegroundService.
     */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        // For example, the name "FileDownloader" gives the action ...FileDownloader.action.CANCEL
        // and the broadcast ...FileDownloader.broadcast.DOWNLOADED.
        prefix = "com.melnolia.warblerbird.warblersounds.warblersong." + name;
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            // Runs in onCreate, before any request is handled. The notification uses the
            // "audio_cache" channel, and its id comes from the app's id resources.
            startForeground(R.id.audio_cache_worker_notification,
                    new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    abstract void handle(Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent still goes on to super, which queues it like any other intent;
        // onHandleIntent later skips it.
        if (intent != null && (prefix + ".action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Skipping CANCEL here keeps it from being handled as a request.
        if (intent != null && !(prefix + ".action.CANCEL").equals(intent.getAction())) {
            handle(intent);
        }
    }

    void broadcast(String result, Intent request) {
        Intent intent = new Intent(prefix + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including ones a worker added to it, such as
        // ERROR_MESSAGE or PROGRESS_BYTES.
        intent.putExtras(request);
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
