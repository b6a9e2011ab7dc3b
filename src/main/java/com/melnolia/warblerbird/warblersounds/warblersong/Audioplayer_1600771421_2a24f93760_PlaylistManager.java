/*
 * Loads, saves and expands playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action and records every step
 * through setStatus. setStatus keeps the status in a volatile field and also commits it to a
 * private SharedPreferences file, where getStoredStatus and the is... helpers read it. A
 * successful load or expand replaces the static currentPlaylist inside its broadcast helper. Save
 * and expand both take currentPlaylist as their source, so one of them with no current playlist
 * ends in an error status. A cancel is handled on the calling thread in onStartCommand, which sets
 * the cancelled flag and cancels the active loader or expander; the worker checks these after
 * loading or expanding.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600771421_2a24f93760_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1600771421_2a24f93760_PlaylistManager() {
        super("Audioplayer_1600771421_2a24f93760_PlaylistManager");
    }

    /**
     * Ends in a dot so a key name can be appended directly.
     */
    public static String getKeyPrefix() {
        return "com.melnolia.warblerbird.warblersounds.warblersong.Audioplayer_1600771421_2a24f93760" + ".PlaylistManager" + ".";
    }

    /**
     * Static, so it outlives each service instance and is shared with package code; the worker
     * thread replaces it after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return  currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // This IntentService runs on its own thread, so we have to make
    // these volatile because they are accessed from other threads.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value given to setStatus; onDestroy and the broadcast helpers read it from
     * other threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel in onStartCommand and never reset, but stopSelf follows, so a later
     * start gets a new instance with it false.
     */
    private volatile boolean cancelled;

    // Name of the SharedPreferences file that holds the status
    private static final String PREF_PREFIX
            = "com.melnolia.warblerbird.warblersounds.warblersong.Audioplayer_1600771421_2a24f93760.PlaylistManager";

    /**
     * Key in the PREF_PREFIX preferences file; its value is a PlaylistStatus enum name.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String SERVICE_ACTION_PREFIX = "com.melnolia.warblerbird.warblersounds.warblersong.Audioplayer_1600771421_2a24f93760.PlaylistManager.action.";

    // Action Name of the Intents this Service is designed to handle
    public static final String ACTION_LOAD =
            SERVICE_ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE =
            SERVICE_ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND =
            SERVICE_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL =
            SERVICE_ACTION_PREFIX + "CANCEL";

    /**
     * This prefix differs from the action and broadcast prefixes, so receivers must use the EXTRA_
     * constants rather than rebuild the strings.
     */
    private static final String SERVICE_PKG_PREFIX = "com.melnolia.warblerbird.warblersounds.warblersong.PlaylistManager.extra.";

    // The playlist file name
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FILENAME
            = SERVICE_PKG_PREFIX + "FILENAME";

    // The maximum age of a playlist to be loaded
    public static final String EXTRA_MAX_AGE_MILLISECS
            = SERVICE_PKG_PREFIX + "MAX_AGE_MILLISECS";

    // PlaylistExpander Extras
    private static final String EXTRA_FILES_RES_ID
            = SERVICE_PKG_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = SERVICE_PKG_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = SERVICE_PKG_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = SERVICE_PKG_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = SERVICE_PKG_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID
            = SERVICE_PKG_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS
            = SERVICE_PKG_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = "com.melnolia.warblerbird.warblersounds.warblersong.Audioplayer_1600771421_2a24f93760.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist and overrides the one-day
     * default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1600771421_2a24f93760_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns the Playlist loaded from the given file, or null if it was not found,
    // could not be read, was cancelled or is older than maxAgeMillis (when maxAgeMillis > 0)
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Load the playlist
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before loading, so time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            // A cancelled load sets no status here; onHandleIntent then reports it as
            // CANCELLED_LOADING.
            if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                long age = now - playlistLoader.savedTimeMillis;
                // Example: with a one-day limit (86,400,000 ms), a file saved 25 hours ago gives
                // an age of 90,000,000 ms, which is STALE, and null is returned. A saved time in
                // the future gives a negative age, which is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before broadcastPlaylistLoaded makes it
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its IOException superclass, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast helper can use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left running; only a pending or running load is
        // marked cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (
                    playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                            || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                        || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once; broadcastError then sends no
                // filename extra for null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist has already set the result status; the branches below only
                    // choose which broadcast to send.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before success, so a cancel that arrives during
                    // loading wins even if a playlist was built.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status that loadPlaylist left, such as STALE
                        // or NOT_FOUND, so receivers can tell why nothing loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = currentPlaylist;

                // If any of the four resource extras is missing, this id 0 reaches getStringArray,
                // which throws Resources.NotFoundException.
                int defaultResId = 0;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion so the error broadcasts below can name the source
                    // playlist.
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving. A null name passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that came before this intent was handled skips building the
                    // expander, so playlist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Local copy, so configuring and building all use one expander object
                            // even though the volatile field can be read from other threads.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Carry the playlist's own properties over to the expanded playlist
                            expander.description = sourcePlaylist.description;
                            expander.thumbnail = sourcePlaylist.thumbnail;
                            expander.category = sourcePlaylist.category;
                            expander.sortOrder = sourcePlaylist.sortOrder;
                            // The four arrays are passed in parallel, one entry per track.
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // Tested before the success case, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before broadcastPlaylistExpanded
                        // makes it currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving comes after the expanded broadcast, so listeners see EXPANDED
                        // before the status moves to SAVING and then SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that a cancel in onStartCommand can mark this save cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes to both the field and persisted storage, so other components see it
     * through getStoredStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current by the time the next broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers that call getCurrentPlaylist get the newly loaded
            // playlist.
            currentPlaylist = playlist;

            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers the reason, such as STALE or NOT_FOUND.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The filename and playlist id extras are added only when not null; the status extra is always
     * sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel handled in onHandleIntent
     * would wait until the running load or expand had finished, so it is handled here instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Still queues the intent; a CANCEL intent then reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


}
