/*
 * A Playlist is built in one of two ways. PlaylistLoader.load parses a private file, and the
 * package-private constructor copies fields out of the loader's JSON. PlaylistExpander.expand
 * collects Track objects from parallel arrays, and build copies them into a new Playlist.
 * PlaylistLoader.save writes the playlist given to its constructor. Both helpers keep a volatile
 * state that moves from PENDING to RUNNING and on to DONE, CANCELLED or FAILED, so another thread
 * can poll it.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader saves it to and loads it from the app's private files
 * as one JSON object: {"id", "name", "description", "thumbnail", "category", "sortOrder",
 * "savedTimeMillis", "tracks": [{"file", "title", "description", "type"}, ...]}.
 * PlaylistExpander makes one from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String thumbnail;
    public String category;
    public int sortOrder;
    /**
     * The list itself is final, so its contents can change but the list cannot be replaced.
     * Loading and expanding only ever add tracks.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        /**
         * The fields are final, so a track never changes after it is created; none of the values
         * is checked for null.
         */
        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // The loader must have completed a load, since json is set only there. The context
        // parameter is not used.
        JSONObject json = loader.json;
        // optString gives an empty string for a missing key, and optInt gives 0.
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        thumbnail = json.optString("thumbnail");
        category = json.optString("category");
        sortOrder = json.optInt("sortOrder");
        JSONArray array = json.optJSONArray("tracks");
        // A file with no "tracks" array gives an empty track list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Copies the expander's tracks into this playlist's own list. The Track objects themselves are
     * shared, and they cannot change.
     */
    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        name = expander.name;
        description = expander.description;
        thumbnail = expander.thumbnail;
        category = expander.category;
        sortOrder = expander.sortOrder;
        tracks.addAll(expander.tracks);
    }

    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a thread polling the state sees changes made on the loading thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long savedTimeMillis;
        /**
         * Set only by the second constructor; save reads it.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * Use this constructor to save a playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Nothing in this class sets CANCELLED; it can only come from outside code writing the
         * public state field.
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // Set to RUNNING before the read, so a thread polling the state sees the work in
            // progress.
            state = LoadState.RUNNING;
            try (FileInputStream in = context.openFileInput(fileName)) {
                byte[] data = new byte[(int) in.getChannel().size()];
                new DataInputStream(in).readFully(data);
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // getLong is used here rather than optLong, so a file without "savedTimeMillis"
                // fails the load with an IOException.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // A FileNotFoundException from openFileInput passes through unchanged, so callers
                // can tell a missing file from an unreadable one.
                throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist " + fileName, e);
            }
            // DONE is set only if the state is still RUNNING; a CANCELLED state set by another
            // thread during the read stays as it is.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // The time is taken before writing and is stored in the file, so a later load reads
            // back the same value.
            savedTimeMillis = System.currentTimeMillis();
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                out.write(new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("thumbnail", playlist.thumbnail)
                        .put("category", playlist.category).put("sortOrder", playlist.sortOrder)
                        .put("savedTimeMillis", savedTimeMillis).put("tracks", array)
                        .toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // Unlike load, a JSONException is wrapped here without naming the file.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Save sets DONE unconditionally, so, unlike load, it also replaces a CANCELLED state.
            state = LoadState.DONE;
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String thumbnail;
        public String category;
        public int sortOrder;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track per entry of the arrays, which are of the same length. A cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // The arrays must each be at least files.length long. A cancel from another thread
            // takes effect between tracks, and the tracks added before it stay in the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expand keeps the CANCELLED state. Returning this allows a chain such as
            // expand(...).build().
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        /**
         * Can be called at any time, even after a cancel, and copies the tracks added so far.
         * Every call gives a new Playlist.
         */
        public Playlist build() {
            return new Playlist(this);
        }

        /**
         * Only sets the state; expand notices it at its next check.
         */
        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
