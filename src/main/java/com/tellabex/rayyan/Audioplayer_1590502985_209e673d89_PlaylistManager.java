/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, handling queued
 * intents one at a time, and reports each outcome through local broadcasts. LOAD reads a playlist
 * file into the static loadedPlaylist. EXPAND builds a new playlist from that one plus
 * string-array resources. SAVE writes loadedPlaylist back to a file, and expanding can also save
 * its result. Every status change goes through setStatus, which stores it both in a field and in
 * shared preferences, so the static status checks can read it from other components. CANCEL is
 * acted on in onStartCommand, on the main thread, through volatile fields that the worker checks.
 */
package com.tellabex.rayyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590502985_209e673d89_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names below; the extras use the shorter APP_PREFIX
     * instead.
     */
    public static String getActionPrefix() {
        return "com.tellabex.rayyan.Audioplayer_1590502985_209e673d89.PlaylistManager.";
    }

    private static final String APP_PREFIX = "com.tellabex.rayyan.";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_FILENAME = APP_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = APP_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String PREFERENCES_PLAYLIST_FILENAME = "com.tellabex.rayyan.Audioplayer_1590502985_209e673d89.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These four fields are volatile because onHandleIntent writes them on the worker thread,
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean canceled;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * later intents and other classes still reach it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1590502985_209e673d89_PlaylistManager() {
        super("Audioplayer_1590502985_209e673d89_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1590502985_209e673d89_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the status last written by setStatus from shared preferences, so it works without a
     * running service, and gives UNKNOWN when none is stored. A stored name that matches no
     * LoadStatus constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_PLAYLIST_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            result = LoadStatus.valueOf(sharedPreferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is not marked cancelled; a
        // load or an expansion that is still pending or running is cancelled as the service goes
        // away.
        if (status != LoadStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted after its process
        // has gone away.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day. It is used only when the extra is missing, since
            // createLoadIntent always sets 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist result = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: onStartCommand may have set these while
                // loadPlaylist was running, so a playlist returned after a cancel is dropped.
                if (canceled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getLoadedPlaylist get
                        // this playlist.
                        loadedPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expanding works only on a playlist already held in loadedPlaylist; with none, it
            // fails at once with ERROR_EXPANDING.
            final Playlist sourcePlaylist = loadedPlaylist;
            Playlist result = null;
            if (sourcePlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = sourcePlaylist.id;
                // A missing id defaults to 0, which Resources.getStringArray rejects with
                // NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag. A null filename passes this
                // test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (canceled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.source = sourcePlaylist.source;
                            expander.tracks = sourcePlaylist.tracks;
                            expander.folder = sourcePlaylist.folder;
                            expander.extras = sourcePlaylist.extras;
                            result = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                    }
                }
                if (status == LoadStatus.CANCELLED_EXPANDING) {
                    // Already reported above, before expanding began.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService gets the new playlist before broadcast receivers do and before
                    // any save.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save comes after the expanded broadcast, so receivers see
                    // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is currently in loadedPlaylist; when nothing is loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a load or expansion the worker is still busy with. The cancel intent is then passed on
        // and queued like any other, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            canceled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error
        // broadcast without writing anything.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Kept in the loader field so onStartCommand can reach it; onDestroy leaves it alone
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before loading, so the age is measured against when the load
            // began.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            if (loader.isCancelled()
            || loader.hasError()) {
                return null;
            }
            // Example: with maxAge 86400000, a file timestamp 90000000 ms before now gives an age
            // above maxAge and STALE. A timestamp later than now gives a negative age and is STALE
            // too. A maxAge of 0 or less skips both checks.
            final long playlistAge = now - loader.timestamp;
            if (maxAge > 0) {
                if(playlistAge < 0 || playlistAge > maxAge) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
            }
            final Playlist result = loader.read(this);
            setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Call this before broadcastError or any broadcast that sends the status, since those read the
     * field.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, LoadStatus value) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_PLAYLIST_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        editor.commit();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends whatever status the field holds now, so callers set it first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
