/*
 * One callback that takes the TrackInfo read from a file.
 */
package com.tellabex.rayyan;

/**
 * Hears the info read from a track's file; null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
