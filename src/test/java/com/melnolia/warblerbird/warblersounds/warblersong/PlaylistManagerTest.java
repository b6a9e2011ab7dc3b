/*
 * Drives the playlist IntentService through its SAVE, LOAD, EXPAND and CANCEL actions. It checks
 * three results: the local broadcasts the service sends, the static current playlist it holds, and
 * the job status it stores. Each test starts from a one-track playlist set in setUp. run() starts
 * the service with one intent and idles the main looper so that queued broadcasts reach recorder.
 * last() turns the newest broadcast into a short "RESULT STATUS" string for comparison.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist jobs, each run by the PlaylistManager from its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and results are PREFIX + "broadcast." + name, while
     * extra keys use the separate EXTRA prefix.
     */
    static final String PREFIX = "com.melnolia.warblerbird.warblersounds.warblersong.Audioplayer_1600771421_2a24f93760.PlaylistManager.";
    static final String EXTRA = "com.melnolia.warblerbird.warblersounds.warblersong.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every result broadcast in the order it was delivered. JUnit builds a new instance for
     * each test, so the list starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Registers all five result actions. DEFAULT is added because a filter must contain every
        // category an intent carries, so broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The current playlist is static and outlives a test, so each setUp replaces it. This
        // gives SAVE something to write and gives each test known fields to compare.
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander("warblers", "Warblers");
        source.description = "Songs of warblers";
        source.thumbnail = "warbler.png";
        source.category = "birds";
        source.sortOrder = 7;
        // The four parallel one-element arrays become a single track with file a.mp3, title A,
        // description Dawn and type song.
        Audioplayer_1600771421_2a24f93760_PlaylistManager.setCurrentPlaylist(
                source.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"Dawn"}, new String[] {"song"}).build());
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's recorder from collecting broadcasts sent by later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1600771421_2a24f93760_PlaylistManager.class, intent).create().startCommand(0, 1);
        // LocalBroadcastManager posts sendBroadcast deliveries to the main looper, so nothing
        // reaches recorder until this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS extra "STALE" yields
        // "PLAYLIST_NOT_LOADED STALE", and one with no STATUS yields just the result name. With no
        // broadcast at all, get(-1) throws.
        return intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : "");
    }

    private static Playlist current() {
        return Audioplayer_1600771421_2a24f93760_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus stored() {
        return Audioplayer_1600771421_2a24f93760_PlaylistManager.getStoredStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = current();
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("PLAYLIST_SAVED", last());
        // Clearing the playlist means the comparisons below can only pass if LOAD rebuilt it from
        // the saved file.
        Audioplayer_1600771421_2a24f93760_PlaylistManager.setCurrentPlaylist(null);

        run(Audioplayer_1600771421_2a24f93760_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(PlaylistStatus.FRESH, stored());
        Playlist loaded = current();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.description, loaded.description);
        assertEquals(saved.thumbnail, loaded.thumbnail);
        assertEquals(saved.category, loaded.category);
        assertEquals(saved.sortOrder, loaded.sortOrder);
        assertEquals(1, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(List.of("a.mp3", "A", "Dawn", "song"), List.of(track.file, track.title, track.description, track.type));
    }

    @Test
    public void expandTurnsArraysIntoTracksAndSaves() {
        Playlist source = current();
        // Passes four string-array ids, plus SAVE_AFTER_EXPANDING so the service also writes the
        // result to "expanded". Because of this, the first broadcast is EXPANDED and the last is
        // SAVED.
        run(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", last());
        Playlist expanded = current();
        // The expanded playlist is handed to AudioService as the same object, not a copy.
        assertSame(expanded, AudioService.playlist);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[2], expanded.tracks.get(2).type);
        // Only the tracks come from the arrays; every metadata field is carried over from the
        // source playlist.
        assertEquals(List.of(source.id, source.name, source.description, source.thumbnail, source.category),
                List.of(expanded.id, expanded.name, expanded.description, expanded.thumbnail, expanded.category));
        assertEquals(source.sortOrder, expanded.sortOrder);
        // getFileStreamPath points into the app's private files directory, where the save landed.
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void storedStatusReportsTheLastJob() {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // After a finished SAVE, the stored status is SAVED and neither busy query reports work in
        // progress.
        assertEquals(PlaylistStatus.SAVED, stored());
        assertFalse(Audioplayer_1600771421_2a24f93760_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audioplayer_1600771421_2a24f93760_PlaylistManager.isLoadingOrExpanding(app));

        // An EXPAND without its array ids throws while EXPANDING is stored.
        try {
            run(action("EXPAND"));
        } catch (RuntimeException expected) {
            // Resources.NotFoundException, from inside the service
        }
        // Since the status is left at EXPANDING, all three busy queries treat the failed job as
        // still running.
        assertEquals(PlaylistStatus.EXPANDING, stored());
        assertTrue(Audioplayer_1600771421_2a24f93760_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1600771421_2a24f93760_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1600771421_2a24f93760_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void loadOfMissingStaleOrUnnamedFileIsNotLoaded() throws Exception {
        // Nothing was saved under "missing", so LOAD reports NOT_FOUND as a not-loaded result
        // rather than an error.
        run(Audioplayer_1600771421_2a24f93760_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS passed below, which
        // must be a long, so LOAD rejects it as STALE.
        Thread.sleep(20);
        run(action("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        // An empty filename is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        run(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR ERROR_LOADING", last());
    }

    @Test
    public void cancelStopsLoadAndSaveNeedsPlaylist() {
        Playlist playlist = current();
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // The service is built without starting a command. CANCEL goes through onStartCommand and
        // the load through onHandleIntent on this same instance, so the cancel is recorded before
        // the load is handled.
        Audioplayer_1600771421_2a24f93760_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1600771421_2a24f93760_PlaylistManager.class).create().get();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(Audioplayer_1600771421_2a24f93760_PlaylistManager.createLoadIntent(app, "list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_LOADING", last());
        // The cancelled load leaves the current playlist as the same object it was before.
        assertSame(playlist, current());

        // With no current playlist, SAVE has nothing to write and reports ERROR_SAVING.
        Audioplayer_1600771421_2a24f93760_PlaylistManager.setCurrentPlaylist(null);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("ERROR ERROR_SAVING", last());
    }
}
