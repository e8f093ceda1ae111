/*
 * Keeps the most recent playlist in a static field, which PlaylistManager replaces from its worker
 * thread after each successful load or expansion.
 */
package com.velsafen.french.lessons;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only keeps the
 * playlist that the playlist manager hands over.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
