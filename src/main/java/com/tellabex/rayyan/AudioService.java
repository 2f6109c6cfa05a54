/*
 * Holds the current playlist in one volatile static field, so the player's receiver sees whatever
 * a load or expansion last set, across threads; both hooks simply replace it.
 */
package com.tellabex.rayyan;

/**
 * Keeps the playlist that the player plays from, as the playlist managers hand it on. The playback
 * service itself is not part of this app; only these hooks are.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
