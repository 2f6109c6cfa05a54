/*
 * Handles SET_DOWNLOADED requests one at a time on its worker while in the foreground. The map
 * registered under the filename is updated in place when there is one; otherwise the file is read
 * into a new map. Either way the file is rewritten and a local broadcast reports the result.
 */
package com.tellabex.rayyan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that file is not the open one:
 * takes its registered map, else reads the file, marks KEY downloaded at PATH and saves the file.
 * Answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is ignored without a notification or an answer.
        if (intent == null || !"com.tellabex.rayyan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.showSavingNotification(this);
        String filename = intent.getStringExtra("com.tellabex.rayyan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tellabex.rayyan.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                // A missing file throws FileNotFoundException here and the answer is ERROR; no new
                // file is created.
                cacheMap = AudioCacheMap.read(this, filename);
            }
            cacheMap.setPath(key, intent.getStringExtra("com.tellabex.rayyan.extra.PATH"));
            cacheMap.setComplete(key, true);
            // Status is set last, so a status listener on a registered map hears DOWNLOADED after
            // path and completion are in place.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.tellabex.rayyan.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
