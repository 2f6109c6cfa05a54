/*
 * Runs one load at a time on its IntentService worker: the named private file is parsed into a
 * fresh map and handed to AudioCacheService.registerCache, and the outcome goes out as a local
 * broadcast.
 */
package com.tellabex.rayyan;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registration happens only when the read succeeds; a failed read leaves the service's
            // maps as they were.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.tellabex.rayyan.AudioCacheLoader.broadcast." + result, intent);
    }
}
