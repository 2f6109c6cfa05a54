/*
 * Resolves a track uri to a local path through AudioCacheController. A listed entry whose file
 * still exists answers at once. Otherwise a one-off local broadcast receiver is registered and a
 * download is requested. The receiver answers and unregisters itself when a broadcast for this uri
 * gives the path or reports the download failed or cancelled.
 */
package com.tellabex.rayyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads one track through the audio cache. A cached file answers at once; else the track is
 * downloaded, and the answer comes with the AudioCache broadcast that names its uri.
 */
final class TrackLoader {
    interface Listener {
        void onLoaded(TrackLoadResult result);

        /** Code -1: the download failed; -3: it could not start. */
        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheController cache;

    TrackLoader(Context context, AudioCacheController cache) {
        this.context = context;
        this.cache = cache;
    }

    void load(final String uri, final Listener listener) {
        String path = cache.getFilePath(uri);
        // Both checks are needed: the cache may list the uri while its file is gone, and that case
        // falls through to a fresh download.
        if (cache.isCached(uri) && new File(path).exists()) {
            listener.onLoaded(new TrackLoadResult(path));
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.tellabex.rayyan.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                    String status = intent.getStringExtra("com.tellabex.rayyan.extra.STATUS");
                    // Other statuses for this uri, and status changes for other uris, are ignored,
                    // so the receiver keeps waiting.
                    if (uri.equals(intent.getStringExtra("com.tellabex.rayyan.extra.FILE"))
                            && (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status))) {
                        broadcasts.unregisterReceiver(this);
                        fail(listener, R.string.download_failed, uri, -1);
                    }
                } else if (uri.equals(intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI"))) {
                    broadcasts.unregisterReceiver(this);
                    listener.onLoaded(new TrackLoadResult(intent.getStringExtra("com.tellabex.rayyan.extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.tellabex.rayyan.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.tellabex.rayyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.tellabex.rayyan.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before download is asked for, so no answer to this request can be sent before
        // the receiver listens.
        broadcasts.registerReceiver(receiver, filter);
        if (!cache.download(uri)) {
            broadcasts.unregisterReceiver(receiver);
            fail(listener, R.string.download_not_started, uri, -3);
        }
    }

    /**
     * Sends the formatted message with its code and then an unloaded result. A failing load
     * therefore still ends with onLoaded.
     */
    private void fail(Listener listener, int messageId, String uri, int code) {
        listener.onMessage(context.getString(messageId, uri), code);
        listener.onLoaded(new TrackLoadResult(null));
    }
}
