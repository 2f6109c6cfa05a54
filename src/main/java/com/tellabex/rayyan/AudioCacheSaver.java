/*
 * Saves a registered cache map on an IntentService worker. Each request puts the service in the
 * foreground with a notification and writes the map if AudioCacheService has one under the given
 * name. It then broadcasts the outcome locally and leaves the foreground. Its answer and
 * notification helpers are shared with the loader and updater.
 */
package com.tellabex.rayyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, in the
 * foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, the cache's savers show this while they run. */
    static void showSavingNotification(android.app.Service service) {
        // Calling startForeground keeps a service begun by startForegroundService within the
        // platform's rule that it must do so promptly.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.saving_cache))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    static void answer(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can tell which file or uri the
        // answer is for.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        showSavingNotification(this);
        String filename = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name.
        String result = "ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        answer(this, "com.tellabex.rayyan.AudioCacheSaver.broadcast." + result, intent);
        // true removes the notification; each request shows it again.
        stopForeground(true);
    }
}
