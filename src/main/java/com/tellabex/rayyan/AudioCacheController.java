/*
 * Gives components bound to the cache service a per-uri interface. Through it they update an
 * item's progress, status and completion, start, cancel or delete downloads, and open or merge
 * cache files. They can also ask whether a uri is downloaded or cached and where its file is. The
 * player calls openFile on connect, and isCached with getFilePath before reading track info.
 */
package com.tellabex.rayyan;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the components that bind it.
 */
interface AudioCacheController {
    /**
     * Called by AudioCacheMap.setStatus after each status change, with the uri and its new status.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setItemProgress(String fromUri, int progress);

    void setItemProgressState(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemComplete(String fromUri, boolean isComplete);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    String getCacheDirectory();

    boolean download(String fromUri);

    void loadAndMerge(String filename);

    void openFile(String filename);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getAlternatePath(String fromUri);
}
