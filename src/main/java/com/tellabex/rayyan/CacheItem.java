/*
 * Holds one entry's mutable fields, changed by AudioCacheMap under its lock; a new item is READY,
 * with an empty path, no progress and not complete.
 */
package com.tellabex.rayyan;

/**
 * One entry of the audio cache: where a downloaded uri is kept, and how far its download got.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    int progress;
    boolean complete;

    static CacheItem empty() {
        return new CacheItem();
    }
}
