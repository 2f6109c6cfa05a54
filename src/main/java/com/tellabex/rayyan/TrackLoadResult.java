/*
 * Wraps a path; failure is a null path, which is what isLoaded tests.
 */
package com.tellabex.rayyan;

/**
 * What loading a track gave: the cached file to play, or no file when loading failed.
 */
final class TrackLoadResult {
    final String path;

    TrackLoadResult(String path) {
        this.path = path;
    }

    boolean isLoaded() {
        return path != null;
    }
}
