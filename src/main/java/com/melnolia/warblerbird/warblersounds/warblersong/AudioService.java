/*
 * Holds the last playlist it was given in one static volatile field shared by every caller. A
 * loaded or an expanded playlist simply replaces the previous one.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

/**
 * The app's audio side as far as the PlaylistManager needs it: it keeps the playlist it is told
 * of. No player is part of this program.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
