/*
 * Drives the player activity under Robolectric against a local HTTP server, checking the first-run
 * playlist, playback, download failures and the track-info dialog. Most tests save a one-track
 * playlist and start the activity through start, which returns only once host.await sees list
 * items. They then tap or long-press row 0 and check toasts, dialogs and the activity's fields.
 * The setup binds the audio cache through Host so tests can check cache state. Every test gets its
 * own TrackServer, which stopServer closes.
 */
package com.tellabex.rayyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application application;
    private Host host;
    private AudioCacheController cache;
    private TrackServer server;

    @Before
    public void startHostAndServer() throws Exception {
        application = RuntimeEnvironment.getApplication();
        host = new Host();
        cache = host.bindAudioCache();
        server = new TrackServer();
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start without any clock being advanced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Audioplayer_1590502985_209e673d89 start() throws Exception {
        Audioplayer_1590502985_209e673d89 player = Robolectric.buildActivity(Audioplayer_1590502985_209e673d89.class).setup().get();
        // Waiting for a non-empty adapter keeps tests from tapping row 0 before the playlist is
        // shown.
        host.await(() -> player.getListAdapter().getCount() > 0);
        return player;
    }

    /** Starts the player on a saved playlist of one track. */
    private Audioplayer_1590502985_209e673d89 startWith(String title, String location) throws Exception {
        Playlist playlist = new Playlist("playlist", "Saved");
        playlist.tracks.add(new AudioItem(title, location, "", "audio/mpeg"));
        // Saving under "playlist" before start gives the activity this single track at row 0, in
        // place of the three-track playlist a first run makes.
        new Playlist.PlaylistLoader(playlist).save(application, "playlist");
        return start();
    }

    private static void play(Audioplayer_1590502985_209e673d89 player) {
        // Clicks row 0 with no view; every test puts the track it acts on at that row.
        player.getListView().performItemClick(null, 0, 0);
    }

    /** Starts the player on the track, taps it and waits until it plays. */
    private Audioplayer_1590502985_209e673d89 startPlaying(String title, String location) throws Exception {
        Audioplayer_1590502985_209e673d89 player = startWith(title, location);
        play(player);
        // Tapping only begins the download, so the player field is awaited before callers inspect
        // it.
        host.await(() -> player.player != null);
        return player;
    }

    private static void longPress(Audioplayer_1590502985_209e673d89 player) {
        ListView list = player.getListView();
        // Calls the long-click listener directly for row 0 instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    }

    private static String shownInfo() {
        // Message of the most recent alert dialog, which is where the track info is shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsThePlaylistMadeOnFirstRun() throws Exception {
        Audioplayer_1590502985_209e673d89 player = start();
        assertEquals(3, player.getListAdapter().getCount());
        assertEquals("River", player.getListAdapter().getItem(1).toString());
        // The first run also writes the playlist to the file "playlist", which may land after the
        // list shows, hence the wait.
        host.await(() -> application.getFileStreamPath("playlist").exists());
    }

    @Test
    public void playsATappedTrackOnceDownloaded() throws Exception {
        String uri = server.serve("one.mp3", "audio/mpeg", TrackServer.tagged("One", "Someone", "Record", "Nice"));
        Audioplayer_1590502985_209e673d89 player = startPlaying("One", uri);
        // A finished download leaves the track cached and the player it created in STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void showsWhyATrackDidNotLoad() throws Exception {
        // Nothing is served at this path, so the server answers 404 and the download fails.
        String uri = server.url("gone.mp3");
        Audioplayer_1590502985_209e673d89 player = startWith("Gone", uri);
        play(player);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download of " + uri + " failed", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowToast.getTextOfLatestToast(), player.errorMessage);
        assertNull(player.player);
    }

    @Test
    public void saysWhenATrackCannotStartDownloading() throws Exception {
        String uri = server.url("four.mp3");
        Audioplayer_1590502985_209e673d89 player = startWith("Four", uri);
        // Only the tap runs inside the stub's scope; the services it started run after the scope
        // closes, yet the test still expects the start-failure message and nothing downloaded.
        try (MockedStatic<NetworkChecker> network = Mockito.mockStatic(NetworkChecker.class)) {
            network.when(NetworkChecker::isAvailable).thenReturn(false);
            play(player);
        }
        host.runStartedServices();
        assertEquals("Unable to start downloading " + uri, ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowToast.getTextOfLatestToast(), player.errorMessage);
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void showsTheInfoOfATaggedTrack() throws Exception {
        String uri = server.serve("one.mp3", "audio/mpeg", TrackServer.tagged("One", "Someone", "Record", "Nice"));
        Audioplayer_1590502985_209e673d89 player = startPlaying("One", uri);
        longPress(player);
        // The progress dialog appears as soon as the long press lands, before the info has been
        // read.
        assertEquals("Reading the info of One…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        host.await(() -> player.showingTrackInfo);
        assertEquals("Title: One\nArtist: Someone\nAlbum: Record\nComment: Nice\nLocation: " + uri, shownInfo());
    }

    @Test
    public void showsTitleAndLocationOfATrackNotDownloaded() throws Exception {
        String uri = server.url("two.mp3");
        Audioplayer_1590502985_209e673d89 player = startWith("Two", uri);
        longPress(player);
        // No wait here: for a track not in the cache the info is expected at once, holding only
        // title and location.
        assertTrue(player.showingTrackInfo);
        assertEquals("Title: Two\nLocation: " + uri, shownInfo());
    }

    @Test
    public void saysWhenATracksInfoCannotBeRead() throws Exception {
        // 200 bytes without an ID3v1 tag, enough for the track to download and play.
        String uri = server.serve("three.mp3", "audio/mpeg", new byte[200]);
        Audioplayer_1590502985_209e673d89 player = startPlaying("Three", uri);
        File file = new File(cache.getFilePath(uri));
        // Replacing the cached file with a directory at the same path makes reading its info fail,
        // which must give a toast and no info dialog.
        file.delete();
        new File(file, "inside").mkdirs();
        longPress(player);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track's info", ShadowToast.getTextOfLatestToast());
        assertFalse(player.showingTrackInfo);
    }
}
