/*
 * Runs the two playlist manager services through started intents and checks the status each leaves
 * and the broadcasts it sends. Actions and broadcasts are named by a per-manager prefix, while
 * extras share one prefix across both managers. run starts a service, lets Host run the started
 * services, then reads the status back from Audioplayer_1590502985_209e673d89_PlaylistManager, so
 * it only suits intents aimed at that manager. The other manager's test starts services itself and
 * reads its own status. Steps hand playlists on through each manager's static playlist and through
 * files in the app's private storage.
 */
package com.tellabex.rayyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the actions and broadcasts of Audioplayer_1590502985_209e673d89_PlaylistManager;
     * "action." or "broadcast." plus a name is appended.
     */
    private static final String MANAGER = "com.tellabex.rayyan.Audioplayer_1590502985_209e673d89.PlaylistManager.";
    private static final String OTHER = "com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.";
    /**
     * Extra keys are the same for both managers, so one prefix serves both.
     */
    private static final String EXTRA = "com.tellabex.rayyan.PlaylistManager.extra.";

    private Application application;
    private Host host;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        host = new Host();
    }

    /**
     * Builds an EXPAND intent for either manager: prefix sets the action namespace and manager the
     * target class. The four resource arrays supply the tracks to add, and SAVE_AFTER_EXPANDING
     * makes the run go on to save under filename, which is why such runs end in SAVED.
     */
    private static Intent expandIntent(String prefix, Class<?> manager, String filename) {
        return new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private LoadStatus run(Intent intent) {
        application.startService(intent);
        host.runStartedServices();
        return Audioplayer_1590502985_209e673d89_PlaylistManager.getStatus(application);
    }

    /**
     * Saves a one-track playlist, then backdates the file's modified time by ageMillis so loads
     * can be judged by file age.
     */
    private void saveWithAge(String filename, long ageMillis) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("One", "http://localhost/one.mp3", "", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(application, filename);
        application.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - ageMillis);
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() {
        // Created before the runs so that last can return the most recent intent of each action
        // named here.
        Broadcasts broadcasts = new Broadcasts(MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.PLAYLIST_LOADED");
        // No file named "list" exists yet, so the first load reports NOT_FOUND both as status and
        // in the broadcast's STATUS extra.
        assertEquals(LoadStatus.NOT_FOUND, run(Audioplayer_1590502985_209e673d89_PlaylistManager.createLoadIntent(application, "list")));
        assertEquals("NOT_FOUND", broadcasts.last(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Expand needs a loaded playlist to fill; an empty one is enough.
        Audioplayer_1590502985_209e673d89_PlaylistManager.setLoadedPlaylist(new Playlist("list", "List"));
        assertEquals(LoadStatus.SAVED, run(expandIntent(MANAGER, Audioplayer_1590502985_209e673d89_PlaylistManager.class, "list")));
        assertNotNull(broadcasts.last(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
        // Expanding also hands the very same playlist object to AudioService.
        assertSame(Audioplayer_1590502985_209e673d89_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
        assertEquals("list", broadcasts.last(MANAGER + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the loaded playlist makes sure the tracks checked next come from the file just
        // saved.
        Audioplayer_1590502985_209e673d89_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(LoadStatus.FRESH, run(Audioplayer_1590502985_209e673d89_PlaylistManager.createLoadIntent(application, "list")));
        assertEquals("list", broadcasts.last(MANAGER + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1590502985_209e673d89_PlaylistManager.getLoadedPlaylist();
        // The three tracks added from the resource arrays during expand survive the save and the
        // load, and AudioService is given the loaded playlist too.
        assertEquals(3, loaded.tracks.size());
        assertEquals("River", loaded.tracks.get(1).title);
        assertEquals("http://localhost:8000/river.mp3", AudioService.playlist.tracks.get(1).location);
    }

    @Test
    public void loadTellsFreshFromStaleByTheFileAge() throws Exception {
        // 90,000,000 ms is 25 hours and 3,600,000 ms is one hour, so the test expects the
        // freshness cut-off to lie between them.
        saveWithAge("day-old", 90000000L);
        saveWithAge("hour-old", 3600000L);
        // A bare LOAD intent carrying nothing but the filename.
        Intent load = new Intent(MANAGER + "action.LOAD", null, application, Audioplayer_1590502985_209e673d89_PlaylistManager.class);
        assertEquals(LoadStatus.STALE, run(new Intent(load).putExtra(EXTRA + "FILENAME", "day-old")));
        assertEquals(LoadStatus.FRESH, run(new Intent(load).putExtra(EXTRA + "FILENAME", "hour-old")));
        // The same 25-hour-old file is expected to load as FRESH through createLoadIntent, so the
        // intent it builds must differ from the bare one in a way that changes the verdict.
        assertEquals(LoadStatus.FRESH, run(Audioplayer_1590502985_209e673d89_PlaylistManager.createLoadIntent(application, "day-old")));
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        Broadcasts broadcasts = new Broadcasts(MANAGER + "broadcast.ERROR");
        // An empty name fails with ERROR_LOADING and is reported on the ERROR broadcast, unlike an
        // unreadable file below, which reports on PLAYLIST_NOT_LOADED.
        assertEquals(LoadStatus.ERROR_LOADING, run(Audioplayer_1590502985_209e673d89_PlaylistManager.createLoadIntent(application, "")));
        assertEquals("ERROR_LOADING", broadcasts.last(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileThatIsNotAPlaylistIsAnError() throws Exception {
        Broadcasts broadcasts = new Broadcasts(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        // The file exists, so the load gets past NOT_FOUND, but its plain text content must end in
        // ERROR_LOADING.
        try (FileOutputStream out = application.openFileOutput("notes", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals(LoadStatus.ERROR_LOADING, run(Audioplayer_1590502985_209e673d89_PlaylistManager.createLoadIntent(application, "notes")));
        assertEquals("ERROR_LOADING", broadcasts.last(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithNothingLoadedIsAnError() {
        Audioplayer_1590502985_209e673d89_PlaylistManager.setLoadedPlaylist(null);
        // With no playlist to expand, nothing is saved either.
        assertEquals(LoadStatus.ERROR_EXPANDING, run(expandIntent(MANAGER, Audioplayer_1590502985_209e673d89_PlaylistManager.class, "list")));
        assertFalse(application.getFileStreamPath("list").exists());
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        Playlist playlist = new Playlist("mine", "Mine");
        playlist.tracks.add(new AudioItem("Two", "http://localhost/two.mp3", "second", "audio/ogg"));
        Audioplayer_1590502985_209e673d89_PlaylistManager.setLoadedPlaylist(playlist);
        assertEquals(LoadStatus.SAVED, run(new Intent(MANAGER + "action.SAVE", null, application,
                Audioplayer_1590502985_209e673d89_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "mine")));
        // Reading back takes two calls, load to pick the file and read to get the playlist; the
        // name and the track type are checked to survive the round trip.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(application, "mine");
        Playlist saved = loader.read(application);
        assertEquals("Mine", saved.name);
        assertEquals("audio/ogg", saved.tracks.get(0).type);
    }

    @Test
    public void cancelStopsTheNextLoad() {
        // Built directly rather than started, so that CANCEL and the load reach the same instance
        // in a set order.
        Audioplayer_1590502985_209e673d89_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1590502985_209e673d89_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, then the load is handled synchronously through
        // onHandleIntent, so the cancel is already recorded when the load runs.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audioplayer_1590502985_209e673d89_PlaylistManager.createLoadIntent(application, "list"));
        assertEquals(LoadStatus.CANCELLED_LOADING, Audioplayer_1590502985_209e673d89_PlaylistManager.getStatus(application));
    }

    @Test
    public void otherManagerLoadsExpandsSavesAndLoadsAgain() {
        // PLAYLIST_EXPANDED is not listened for on this manager.
        Broadcasts broadcasts = new Broadcasts(OTHER + "broadcast.PLAYLIST_NOT_LOADED",
                OTHER + "broadcast.PLAYLIST_SAVED", OTHER + "broadcast.PLAYLIST_LOADED");
        application.startService(Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.createLoadIntent(application, "other"));
        host.runStartedServices();
        assertEquals("NOT_FOUND", broadcasts.last(OTHER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // This manager keeps its playlist through setCurrentPlaylist and getCurrentPlaylist in
        // place of the loaded playlist.
        Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.setCurrentPlaylist(new Playlist("other", "Other"));
        application.startService(expandIntent(OTHER, Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.class, "other"));
        host.runStartedServices();
        // Status comes from this manager's own getStatus, which run would not read.
        assertEquals(LoadStatus.SAVED, Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.getStatus(application));
        assertNotNull(broadcasts.last(OTHER + "broadcast.PLAYLIST_SAVED"));
        assertSame(Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.setCurrentPlaylist(null);
        application.startService(Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.createLoadIntent(application, "other"));
        host.runStartedServices();
        assertEquals(LoadStatus.FRESH, Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.getStatus(application));
        assertEquals(3, Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
