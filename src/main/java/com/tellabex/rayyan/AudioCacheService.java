/*
 * Keeps one in-memory AudioCacheMap as the current cache, tied to the name in currentFileName, and
 * serves the AudioCacheController calls from it. Downloading, saving, loading and recording
 * downloads into other cache files run in separate services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) started by intent. Their results come back as local
 * broadcasts to the four inner receivers, which update the map and re-broadcast AudioCache events.
 * A static registry passes maps by file name between this service and those services. Change and
 * save timestamps decide when the cache needs writing, and a download counter holds the service in
 * the foreground until every counted download ends, after which unsaved changes are saved.
 */
package com.tellabex.rayyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Keys in the PREFS_NAME preferences are this prefix plus a cache file name; markNotFound
     * stores true under such a key, and loadAndMerge skips any file whose key is true.
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Registry from cache file name to map, static so it outlives a single service instance; it
     * stays null until registerCache first stores an entry, and getCache copes with that null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The number of entries each cache map made here holds before it drops the oldest.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Name of the file the current map belongs to; empty means none was opened yet, which openFile
     * treats as a merge case. Downloads carry it as AUDIO_CACHE_FILENAME, so the downloader
     * receiver can tell whether an event belongs to the open file.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight: startSaving refuses a second save of the same name, and the
     * saver receiver ignores results for any other name. It is reset to empty after each result
     * and in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight: loadFile will not restart a load of this name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFileName;
    /**
     * lastChangeMillis and lastSaveMillis drive hasUnsavedChanges. When the SAVED broadcast
     * arrives, lastSaveMillis takes the time that save started, so changes made while it ran still
     * count as unsaved.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Set by startSaving and copied into lastSaveMillis only on a successful save. Example: a
     * change at 100, a save started at 200, a change at 250 and SAVED at 300 leave lastSaveMillis
     * 200 and lastChangeMillis 250, so the cache still reads as unsaved.
     */
    private long saveStartMillis;

    /**
     * Given to each map this service creates or adopts; it turns a delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast when it is not null.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Installed on whichever map is current; each status change counts as an unsaved change and is
     * broadcast with the status name and the uri in the FILE extra.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            updateLastChange();

            Intent intent = new Intent();
            intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.tellabex.rayyan.extra.STATUS", status.name());
            intent.putExtra("com.tellabex.rayyan.extra.FILE", fromUri);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Made as a field so a map exists before onCreate; onCreate attaches the status listener,
     * which is not set here.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Handles AudioCacheSaver results. Only a result whose FILENAME equals savingFileName counts;
     * each such outcome clears savingFileName and then starts the load named in pendingFileName,
     * if any, so that load follows the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tellabex.rayyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only success moves lastSaveMillis; a cancelled or failed save leaves the
                    // changes counted as unsaved, so a later saveIfChanged tries again.
                    updateLastSave();

                    Intent out = new Intent();
                    out.setAction("com.tellabex.rayyan.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.tellabex.rayyan.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(out);

                    // Clearing the name lets startSaving accept a new save under it.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.tellabex.rayyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save broadcasts CANCELLED with the file name but leaves the
                    // change timestamps alone.
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.tellabex.rayyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load comes from loadAndMerge and folds
     * another file into the current one; a plain load counts only when its name is still current,
     * so a load overtaken by openFile to another name is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tellabex.rayyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.tellabex.rayyan.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndRemove returns false when nothing was registered under the name
                        // or the name is now current; then no LOADED is broadcast.
                        if (mergeAndRemove(fileName)) {
                            updateLastChange();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // When the loader has registered a map under this name, switchToFile with
                        // backup true adopts it and merges in the entries gathered in the outgoing
                        // map while the load ran.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        updateLastChange();
                        broadcastLoaded(fileName);
                        // Cleared last, after the LOADED broadcast, so loadFile keeps refusing a
                        // repeat of this name until then.
                        loadingFileName = "";
                    }
                }
            } else if ("com.tellabex.rayyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.tellabex.rayyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tellabex.rayyan.extra.MERGE_AND_DELETE", false);
                // A file missing for a merge is marked so loadAndMerge never asks for it again and
                // nothing is broadcast; a missing file for the plain load in flight gives a
                // generic ERROR broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.tellabex.rayyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tellabex.rayyan.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without marking the file, so a later loadAndMerge
                // may try it again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheUpdater results; sendSetDownloaded starts that service to record a
     * finished download in a cache file other than the open one. SAVED fires the autoplay intent
     * when asked and broadcasts DOWNLOADED; CANCELLED and ERROR only settle the pending
     * bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tellabex.rayyan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tellabex.rayyan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.tellabex.rayyan.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.tellabex.rayyan.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.tellabex.rayyan.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A cancelled PendingIntent throws CanceledException; autoplay is then
                            // skipped and the rest of the handling goes on.
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only a key this service still counts as pending ends a counted download;
                    // otherwise DOWNLOADED is broadcast alone, so downloadCount is not lowered
                    // twice.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.tellabex.rayyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tellabex.rayyan.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("com.tellabex.rayyan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tellabex.rayyan.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Uris whose download is in flight and counted here; null when empty, since removePending
     * resets it, and isPending handles that null.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles FileDownloader events. An event is processed when its AUDIO_CACHE_FILENAME equals
     * currentFileName or its uri is in the current map; the first test is an if and the rest an
     * else-if chain, which is fine because each intent carries one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.tellabex.rayyan.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.tellabex.rayyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.tellabex.rayyan.extra.TO_PATH");
                        // A download seen here is marked pending even if startDownload did not
                        // start it; the set keeps one copy per uri.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent out = new Intent();
                        out.setAction("com.tellabex.rayyan.AudioCache.broadcast.DOWNLOADING");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("com.tellabex.rayyan.extra.FROM_URI", fromUri);
                        out.putExtra("com.tellabex.rayyan.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(out);
                    }
                }
            }
            if ("com.tellabex.rayyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADED marks the item complete and DOWNLOADED, fires the autoplay intent
                    // when asked and broadcasts DOWNLOADED.
                    boolean process = isForCurrentFile || cache.contains(fromUri);
                    if (process) {
                        String toPath = intent.getStringExtra("com.tellabex.rayyan.extra.TO_PATH");
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.tellabex.rayyan.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.tellabex.rayyan.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // endDownload is read before removePending, since after removal isPending
                        // would always be false and a counted download would never end.
                        boolean endDownload = isForCurrentFile || isPending(fromUri);
                        removePending(fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        if (endDownload) {
                            onDownloadFinished();
                        }
                    }
                    // A download for another cache file is also passed to AudioCacheUpdater, even
                    // when its uri was processed here; sendSetDownloaded drops it when the file
                    // name, uri or path is null or empty.
                    if (!isForCurrentFile) {
                        String path = intent.getStringExtra("com.tellabex.rayyan.extra.TO_PATH");
                        sendSetDownloaded(cacheFileName, fromUri, path, intent);
                    }
                }
            } else if ("com.tellabex.rayyan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isForCurrentFile || cache.contains(fromUri);
                    if (process) {
                        long progressBytes = intent.getLongExtra("com.tellabex.rayyan.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.tellabex.rayyan.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.tellabex.rayyan.extra.TO_PATH");
                        // The notification text is the last path segment of TO_PATH, so
                        // "/cache/a.mp3" shows "a.mp3".
                        String message = toPath != null ? fileNameOf(toPath) : "";
                        // Byte counts go into the shared builder and are posted under the id given
                        // to startForeground, so the foreground notification itself shows
                        // progress.
                        Notification notification = getNotificationBuilder().setContentText(message).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.tellabex.rayyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isForCurrentFile || cache.contains(fromUri);
                    if (process) {
                        // A cancelled download only sets CANCELLED here and broadcasts nothing;
                        // the counter drops when the event belongs to the open file or the uri was
                        // pending.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean endDownload = isForCurrentFile || isPending(fromUri);
                        if (endDownload) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.tellabex.rayyan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean process = isForCurrentFile || cache.contains(fromUri);
                    if (process) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.tellabex.rayyan.extra.ERROR_MESSAGE");
                        // The downloader's message goes out with the uri; without one a generic
                        // ERROR with an empty FILE is broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean endDownload = isForCurrentFile || isPending(fromUri);
                        if (endDownload) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; all broadcasts and all four receivers go through it, so these events stay
     * within the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Raised once per foreground notification shown by startDownload and lowered by
     * onDownloadFinished; when it reaches zero the service leaves the foreground and saves.
     */
    private int downloadCount;
    /**
     * Name of a load waiting for the current save to end; the saver receiver starts it, and
     * loadFile and the LOADED handler clear it once that name is loading or loaded.
     */
    private String pendingFileName = "";
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes this one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * startForeground is called again for each download with the same id, which replaces the
     * notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void updateLastChange() {
        lastChangeMillis = System.currentTimeMillis();
    }

    private void sendSetDownloaded(String audioCacheFileName, String key, String path, Intent intent) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            // Copies every extra of the downloader's intent, autoplay flag and PendingIntent
            // included, then sets file name, key and path last so those three win.
            Intent updateIntent = new Intent("com.tellabex.rayyan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.tellabex.rayyan.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            updateIntent.putExtra("com.tellabex.rayyan.extra.KEY", key);
            updateIntent.putExtra("com.tellabex.rayyan.extra.PATH", path);
            // Started as a foreground service, which on API 26 and later requires that service to
            // call startForeground soon after.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * A null map removes the entry for the name; a null or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when the registry was never created, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // apply writes the flag in the background; a later getBoolean in this process already
            // sees it.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * Starting a save of another name replaces savingFileName, and the saver receiver then ignores
     * results of the earlier save.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            intent.putExtra("com.tellabex.rayyan.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a load starts and the map registered under fileName meanwhile is the
     * current one with backup, or a new empty one without. Its LOADED broadcast later calls back
     * here with backup true. With backup, the entries of the outgoing map are merged into the
     * registered one before it becomes current.
     */
    private void switchToFile(String fileName, boolean backup) {
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            if (!backup || cache == null) {
                cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
                // Only a newly made map needs the listener here; a kept current map already has
                // it.
                cache.statusListener = cacheStatusListener;
            }
            registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            // An adopted map gets this service's listeners so its status changes are broadcast and
            // counted as unsaved changes.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            if (backup && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Set even while a load is still running, so the loader receiver accepts the LOADED for
        // this name.
        currentFileName = fileName;
    }

    /**
     * Loads of another file end here: its registered map takes in the current map's entries,
     * becomes current under currentFileName, and the other file is deleted, marked not found and
     * dropped from the registry. Returns true only when that happened.
     */
    private boolean mergeAndRemove(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cacheMap = getCache(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteListener = deleteListener;
                    cacheMap.statusListener = cacheStatusListener;
                    if (cacheMap != cache && cache != null) {
                        cacheMap.merge(cache);
                    }
                    cache = cacheMap;
                    // Registering the merged map under the current name lets a later save write
                    // the combined entries.
                    registerCache(currentFileName, cache);
                }

                // getFileStreamPath resolves the name in the app's private files directory; the
                // delete runs in the background.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // the merged file is simply dropped; nothing to report
                        }
                    });
                    task.execute(new String[]{path});
                }

                // Marking and unregistering the name keeps loadAndMerge from merging the same file
                // a second time.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                result = true;
            }
        }
        return result;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // With an empty currentFileName startSaving does nothing, so changes made before any
            // file was opened stay unsaved.
            startSaving(currentFileName, cache);
        }
    }

    private void updateLastSave() {
        // The save's start time is used rather than now, so changes made while the saver ran still
        // count as unsaved.
        lastSaveMillis = saveStartMillis;
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellabex.rayyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.tellabex.rayyan.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change in the same millisecond as the save start counts as saved.
        return lastChangeMillis > lastSaveMillis;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on API 26 and later; it is
            // ongoing and alerts only once across updates.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // An emptied set is dropped, so isPending and addPendingDownload see null and start
            // afresh.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads started give a count of 2; the first finish drops it to 1 and the
     * service stays in the foreground; the second drops it to 0, saves if changed and removes the
     * notification. Clamping to 0 absorbs finishes for downloads never counted.
     */
    private void onDownloadFinished() {
        downloadCount--;
        if (downloadCount <= 0) {
            downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only when there is no '/'; a
     * string with neither comes back whole and null gives "". Example: "dir\\x.mp3" gives "x.mp3".
     */
    static String fileNameOf(String s) {
        String result = "";
        if (s != null) {
            result = s;
            int pos = s.lastIndexOf('/');
            if (pos < 0) {
                pos = s.lastIndexOf('\\');
            }
            if (pos >= 0) {
                result = s.substring(pos + 1);
            }
        }
        return result;
    }

    private void saveFile(String filename) {
        // Saves the current map under the given name whether or not it has changed.
        startSaving(filename, cache);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader with only the name and a plain startService; a name already loading
     * is ignored, and a pending load of the same name is settled by this call.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tellabex.rayyan.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        // Like the other item setters, this does nothing once onDestroy has set cache to null.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressState(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status s) {
        if (cache != null) {
            cache.setStatus(fromUri, s);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellabex.rayyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.tellabex.rayyan.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setItemComplete(String fromUri, boolean isComplete) {
        if (cache != null) {
            cache.setComplete(fromUri, isComplete);
        }
    }

    /**
     * Returns true without a new request when the uri is already pending. The foreground
     * notification is raised only when a request is sent. When the file is already cached and still
     * exists on disk, the item is set READY, ALREADY_IN_CACHE is broadcast and no download starts.
     * Returns false when offline.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // The pending check comes first, so a second request for a uri in flight returns true
        // without touching the cache.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry is reused only without overwrite and only while its file exists; a
        // missing file falls through to a fresh download.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            File f = new File(toPath);
            if (f.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyCached(fromUri, toPath);
                return true;
            }
        }
        // QUEUED is set only after the network check, so an offline request leaves the item's
        // status as it was.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        File f = new File(cache.getDirectory());
        f.mkdirs();
        // The new path is stored in the map before the intent is built, and the intent reads it
        // back from there.
        String downloadTo = cache.createPath(fromUri);
        cache.setPath(fromUri, downloadTo);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.tellabex.rayyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.tellabex.rayyan.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.tellabex.rayyan.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.tellabex.rayyan.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.tellabex.rayyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.tellabex.rayyan.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.tellabex.rayyan.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.tellabex.rayyan.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.tellabex.rayyan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);        // ignore HTML responses

        // The notification is shown before the downloader starts, and the uri is marked pending
        // after, so a repeat call now returns early.
        showForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());
        startService(intent);
        addPendingDownload(fromUri);
        return true;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellabex.rayyan.extra.FROM_URI", key);
        intent.putExtra("com.tellabex.rayyan.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri) {
        // Null-safe on both the set and the uri.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error not tied to any uri.
        intent.putExtra("com.tellabex.rayyan.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay, no intent to fire.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void loadAndMerge(String filename) {
        // Skips files marked not found and the open file; the loader runs with MERGE_AND_DELETE so
        // its results take the merge branches, and loadingFileName is left alone so a plain load
        // in flight is not disturbed.
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.tellabex.rayyan.extra.FILENAME", filename);
                intent.putExtra("com.tellabex.rayyan.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellabex.rayyan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.tellabex.rayyan.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void openFile(String filename) {
        // Same name: nothing. No current name yet: the current map moves to the new name and
        // merges into its registered map, so entries gathered before any file was opened are kept.
        // Otherwise the current map is registered and saved under its name, then a fresh map takes
        // the new file. With cache null it switches straight away.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            switchToFile(filename, false);
        }
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellabex.rayyan.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the status changes later, when
        // the downloader's CANCELLED broadcast reaches the receiver.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.tellabex.rayyan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.tellabex.rayyan.extra.FROM_URI", fromUri);
                intent.putExtra("com.tellabex.rayyan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.tellabex.rayyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String fromUri) {
        // Returns true once the item is cached, even though the delete then runs in the background
        // and its outcome arrives as a DELETED or ERROR broadcast.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !cache.isCached(fromUri)) {
            return false;
        }
        String path = cache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cache.setComplete(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(new String[]{ path });
            } else {
                cache.setComplete(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // These lookups answer from the current map and fall back to an empty item, false or ""
        // after onDestroy has set cache to null.
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getAlternatePath(String fromUri) {
        if (cache != null) {
            return cache.getAlternatePath(fromUri);
        } else {
            return "";
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tellabex.rayyan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tellabex.rayyan.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get a ServiceBinder wrapping this service, through which the
        // AudioCacheController calls are made.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, since every receiver below registers through it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist on API 26 and later before any notification on "audio_cache" is
        // posted; it is low importance, without lights, vibration, badge or lock-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced with a real map, so the status listener is always
        // attached to a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only if absent, and the saving and loading names are reset
        // because this instance tracks no save or load from before.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tellabex.rayyan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tellabex.rayyan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tellabex.rayyan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tellabex.rayyan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tellabex.rayyan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tellabex.rayyan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tellabex.rayyan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tellabex.rayyan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tellabex.rayyan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tellabex.rayyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tellabex.rayyan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tellabex.rayyan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tellabex.rayyan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tellabex.rayyan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tellabex.rayyan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance never receives that save's
        // result.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save goes through the static registry, so the saver can still reach the map after
        // cache is set to null below.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, every controller method takes its null branch and does nothing or
        // returns its empty value.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing, and any action not listed is ignored.
        String action = intent.getAction();
        if (action.equals("com.tellabex.rayyan.AudioCache.action.START")) {
            // ignore
        } else if (action.equals("com.tellabex.rayyan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the open file when no name is given; with
            // neither, startSaving or loadFile does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only if hasUnsavedChanges is true; without it the
            // save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.tellabex.rayyan.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.tellabex.rayyan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tellabex.rayyan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.tellabex.rayyan.AudioCache.action.SET_ITEM")) {
            // ignore
        } else if (action.equals("com.tellabex.rayyan.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tellabex.rayyan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tellabex.rayyan.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.tellabex.rayyan.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.tellabex.rayyan.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.tellabex.rayyan.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it for memory.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

}
