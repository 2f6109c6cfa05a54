/*
 * Runs the launcher activity's track list against background helpers. onCreate registers a local
 * receiver for the playlist manager's answers, binds the cache service and starts the playlist
 * load. A NOT_LOADED answer leads to expansion from resources, and LOADED or EXPANDED refills the
 * list from AudioService.playlist. Taps load a track through TrackLoader once the cache controller
 * is connected, and playLoadedTrack plays the result. A long press opens dialog 3 and reads the
 * cached file's info on a separate thread, returning the result to the main thread.
 */
package com.tellabex.rayyan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The player: lists the tracks of its playlist, loads and plays a track when it is tapped, and
 * shows a track's info on a long press (dialog 3 while it is read, then dialog 2).
 */
public class Audioplayer_1590502985_209e673d89 extends ListActivity {
    /**
     * Name of the private file the playlist is loaded from and saved to.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Name of the cache file the controller opens on connect.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";

    /**
     * Shown as the toast text when a track fails to load.
     */
    String errorMessage;
    /**
     * The six info fields go into makeInfoText in this order, matched with track_info_labels by
     * index.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoNotes;
    String infoLocation;
    boolean showingTrackInfo;
    /** What dialog 2 shows, made from the info fields. */
    private String infoText;
    /** The track whose info is being read while dialog 3 shows. */
    private AudioItem infoRequest;
    private ArrayAdapter<AudioItem> tracks;
    private AudioCacheController cacheController;
    MediaPlayer player;

    /**
     * Until it connects, cacheController is null: taps do nothing and long presses take the
     * no-cache path.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheController = (AudioCacheController) ((ServiceBinder<?>) binder).getService();
            cacheController.openFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, that is LOADED or EXPANDED, refills the list.
            if (Audioplayer_1590502985_209e673d89_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Cleared first so a refill replaces the tracks instead of adding to them; a null
                // playlist leaves the list empty.
                tracks.clear();
                if (AudioService.playlist != null) tracks.addAll(AudioService.playlist.tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(tracks);
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.getItem(position));
            return true;
        });
        IntentFilter filter = new IntentFilter(Audioplayer_1590502985_209e673d89_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1590502985_209e673d89_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1590502985_209e673d89_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent filter matches only if it has every category the intent carries, so broadcasts
        // tagged CATEGORY_DEFAULT need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its answer can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1590502985_209e673d89_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (player != null) player.release();
        super.onDestroy();
    }

    /** On first run the playlist is made from the string-array resources, then saved. */
    private void expandPlaylist() {
        // A new playlist named after the app is set under the same filename before the manager is
        // asked to expand it.
        Audioplayer_1590502985_209e673d89_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1590502985_209e673d89_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1590502985_209e673d89_PlaylistManager.class);
        intent.putExtra(Audioplayer_1590502985_209e673d89_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1590502985_209e673d89_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1590502985_209e673d89_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1590502985_209e673d89_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1590502985_209e673d89_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1590502985_209e673d89_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = tracks.getItem(position);
        // A tap before the cache service connects is ignored.
        if (cacheController != null) {
            // The track's location is the key the loader and cache go by.
            new TrackLoader(this, cacheController).load(item.location, new Audioplayer_1590502985_209e673d89$16(this, item));
        }
    }

    /** Reads the info of a track's cached file off the main thread; a track without one gets $18. */
    private void showTrackInfo(AudioItem item) {
        infoRequest = item;
        // infoRequest must be set first: onCreateDialog reads its title when dialog 3 is built.
        showDialog(3);
        // Empty when not connected; the check below then takes the $18 path.
        final String path = cacheController == null ? "" : cacheController.getFilePath(item.location);
        // Three cases skip the reader: no controller, the uri not cached, or its file missing at
        // that path.
        if (cacheController == null || !cacheController.isCached(item.location) || !new File(path).exists()) {
            new Audioplayer_1590502985_209e673d89$18(this, item).run();
            return;
        }
        final TrackInfoListener listener = new Audioplayer_1590502985_209e673d89$17(this, item);
        // TrackInfo.read runs on this thread, and both outcomes are posted back with
        // runOnUiThread, since the listener and dialogs belong to the main thread.
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(path);
                runOnUiThread(() -> listener.onTrackInfo(trackInfo));
            } catch (IOException e) {
                // Inside the lambda, this is still the activity.
                runOnUiThread(new Audioplayer_1590502985_209e673d89$19(this));
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is infoText at build time; showDialog reuses a built dialog, so
            // removeInfoDialog must run before an updated text can show.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Formatted with the requested track's title.
            dialog.setMessage(getString(R.string.reading_track_info, infoRequest.title));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Plays the loaded track, or shows why it could not be loaded. */
    static void playLoadedTrack(Audioplayer_1590502985_209e673d89 activity, AudioItem item, TrackLoadResult result) {
        // On a failed load the toast text comes from errorMessage, and any current player keeps
        // playing.
        if (!result.isLoaded()) {
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // The earlier player is released before a new one replaces it, so only one holds media
        // resources.
        if (activity.player != null) activity.player.release();
        activity.player = new MediaPlayer();
        try {
            activity.player.setDataSource(result.path);
            // prepare blocks until the source is ready; an IOException it throws ends in the toast
            // below.
            activity.player.prepare();
            activity.player.start();
        } catch (IOException e) {
            Toast.makeText(activity, activity.getString(R.string.unable_to_play, item.title), Toast.LENGTH_LONG).show();
        }
    }

    /** Makes what dialog 2 shows from the info fields that are not empty. */
    static void makeInfoText(Audioplayer_1590502985_209e673d89 activity) {
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoComment,
                activity.infoNotes, activity.infoLocation};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                // A newline goes only between entries. With only title and album set, the text is
                // labels[0], a colon and the title, a newline, then labels[2], a colon and the
                // album.
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
            }
        }
        activity.infoText = text.toString();
    }

    /** Ends the info request that dialog 3 stood for. */
    static void endInfoRequest(Audioplayer_1590502985_209e673d89 activity) {
        activity.infoRequest = null;
    }

    /** Drops the dialog 2 of an earlier track, so that it is built afresh. */
    static void removeInfoDialog(Audioplayer_1590502985_209e673d89 activity) {
        activity.removeDialog(2);
    }
}
