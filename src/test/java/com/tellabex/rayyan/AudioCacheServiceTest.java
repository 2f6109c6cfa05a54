/*
 * Tests the audio cache service under Robolectric through its controller, with a local TrackServer
 * serving the bytes. Each test starts the service or calls the controller, then runs
 * host.runStartedServices or awaits a condition with host.await. Results are checked through the
 * controller, the files on disk and the local broadcasts that Broadcasts recorded. It covers
 * downloading, refusing HTML, cancelling, deleting, saving, loading and merging cache files, and
 * dropping the oldest entries past capacity.
 */
package com.tellabex.rayyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.tellabex.rayyan.AudioCache.";
    private static final String EXTRA = "com.tellabex.rayyan.extra.";

    private Application application;
    private Host host;
    private AudioCacheController cache;
    private Broadcasts broadcasts;
    private TrackServer server;
    private PendingIntent autoplay;

    @Before
    public void startServiceAndServer() throws Exception {
        application = RuntimeEnvironment.getApplication();
        host = new Host();
        cache = host.bindAudioCache();
        // Registered before any test step, so every cache broadcast the test causes is recorded in
        // order for last to find.
        broadcasts = new Broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.STATUS_CHANGE");
        server = new TrackServer();
        // A broadcast PendingIntent given to downloads as their autoplay intent; autoplayed looks
        // for a sent broadcast with its action.
        autoplay = PendingIntent.getBroadcast(application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Serves a body equal to the name's bytes, requires download to accept the uri and awaits
     * isCached. Callers get a uri already in the cache.
     */
    private String download(String name) throws Exception {
        String uri = server.serve(name, "audio/mpeg", name.getBytes());
        assertTrue(cache.download(uri));
        host.await(() -> cache.isCached(uri));
        return uri;
    }

    private boolean autoplayed() {
        return shadowOf(application).getBroadcastIntents().stream().anyMatch(intent -> "autoplay".equals(intent.getAction()));
    }

    /**
     * An explicit intent for AudioCacheService whose action is the cache prefix plus "action."
     * plus the given action, with the file name as extra.
     */
    private Intent cacheAction(String action, String filename) {
        return new Intent(CACHE + "action." + action, null, application, AudioCacheService.class).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        String uri = server.serve("a.mp3", "audio/mpeg", "the sound".getBytes());
        List<Notification> notified = new ArrayList<>();
        // At each progress broadcast it snapshots the posted notifications, so the test can check
        // what the download notification showed.
        IntentFilter progress = new IntentFilter("com.tellabex.rayyan.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notified.addAll(shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
            }
        }, progress);
        application.startService(new Intent(CACHE + "action.DOWNLOAD", null, application, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.runStartedServices();
        assertEquals(uri, broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.getItem(uri).complete);
        assertArrayEquals("the sound".getBytes(), Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(autoplayed());
        // The body "the sound" is 9 bytes, so the first progress notification shows 9 of 9.
        assertEquals(9, notified.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(9, notified.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A second download of a cached uri is still accepted; it answers ALREADY_IN_CACHE with
        // the cached file path.
        assertTrue(cache.download(uri));
        host.runStartedServices();
        assertEquals(cache.getFilePath(uri), broadcasts.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String uri = server.serve("page", "text/html; charset=utf-8", "<html></html>".getBytes());
        cache.download(uri);
        host.runStartedServices();
        // The served type is text/html and the error message must name it; nothing may be left at
        // the cache path.
        assertTrue(broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelsAPendingDownloadThatWasStartedOnce() throws Exception {
        String uri = server.serve("b.mp3", "audio/mpeg", "b".getBytes());
        // Two calls before any service runs give two FileDownloader starts. The cancel before they
        // run must leave the item CANCELLED with no DOWNLOADED broadcast.
        assertTrue(cache.download(uri));
        assertTrue(cache.download(uri));
        cache.cancelDownload(uri);
        assertEquals(2, shadowOf(application).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(FileDownloader.class.getName())).count());
        host.runStartedServices();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertEquals("CANCELLED", broadcasts.last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last(CACHE + "broadcast.DOWNLOADED"));
    }

    @Test
    public void deletesACachedTrackOrSaysWhyNot() throws Exception {
        String uri = download("c.mp3");
        String path = cache.getFilePath(uri);
        application.startService(new Intent(CACHE + "action.DELETE", null, application, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> broadcasts.last(CACHE + "broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));

        download("c.mp3");
        // A directory with a file inside now sits at the cached path. Deleting must fail with an
        // error naming the path, while deleteItem still accepts the request and the entry stays
        // cached.
        new File(path).delete();
        new File(path, "inside").mkdirs();
        assertTrue(cache.deleteItem(uri));
        host.await(() -> broadcasts.last(CACHE + "broadcast.ERROR") != null);
        assertEquals("Unable to delete " + path, broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void takesTheNotificationDownAfterACallThatStartsNoDownload() throws Exception {
        String uri = download("i.mp3");
        host.runStartedServices();
        assertTrue(cache.download(uri));
        download("j.mp3");
        host.runStartedServices();
        // The bound controller is the service itself, so its shadow shows whether foreground mode
        // ended.
        assertTrue(shadowOf((AudioCacheService) cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrackOffline() throws Exception {
        String uri = download("k.mp3");
        host.runStartedServices();
        // The static mock reports no network only inside this block, where deleteItem is called;
        // the deletion must still happen.
        try (MockedStatic<NetworkChecker> network = Mockito.mockStatic(NetworkChecker.class)) {
            network.when(NetworkChecker::isAvailable).thenReturn(false);
            assertTrue(cache.deleteItem(uri));
        }
        host.await(() -> broadcasts.last(CACHE + "broadcast.DELETED") != null);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void keepsTheEntriesInMemoryWhenTheFirstFileOpens() throws Exception {
        String uri = download("l.mp3");
        host.runStartedServices();
        // Opening a cache file must keep entries already in memory, so the earlier download still
        // counts.
        cache.openFile("first7");
        host.runStartedServices();
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void opensSavesAndLoadsCacheFiles() throws Exception {
        // Opening job7 before it was ever saved must broadcast an error, yet later saves still
        // write to job7.
        cache.openFile("job7");
        host.runStartedServices();
        assertNotNull(broadcasts.last(CACHE + "broadcast.ERROR"));

        cache.setItemStatus("http://localhost/d.mp3", CacheItem.Status.READY);
        // An empty FILENAME saves to the open file. With ONLY_IF_CHANGED and no change since the
        // first save, the second sends no SAVED, hence a count of one.
        Intent saveIfChanged = cacheAction("SAVE_CACHE", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        application.startService(saveIfChanged);
        host.runStartedServices();
        application.startService(saveIfChanged);
        host.runStartedServices();
        assertEquals(1, broadcasts.received.stream().filter(intent -> intent.getAction().equals(CACHE + "broadcast.SAVED")).count());
        assertTrue(AudioCacheMap.read(application, "job7").contains("http://localhost/d.mp3"));

        // Loading job7 back must report its name and restore the READY item as downloaded.
        application.startService(cacheAction("LOAD_CACHE", "job7"));
        host.runStartedServices();
        assertEquals("job7", broadcasts.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded("http://localhost/d.mp3"));
    }

    @Test
    public void mergesAnOldCacheFileIntoTheOpenOne() throws Exception {
        // old.mp3 is set while old8 is open and new.mp3 after new8 opens, so the merge has to
        // bring in an entry that new8 lacks.
        cache.openFile("old8");
        cache.setItemStatus("http://localhost/old.mp3", CacheItem.Status.READY);
        cache.openFile("new8");
        host.runStartedServices();
        cache.setItemStatus("http://localhost/new.mp3", CacheItem.Status.READY);
        cache.loadAndMerge("old8");
        // The merge is awaited until old8's file is gone; the open entries must then hold both
        // uris.
        host.await(() -> !application.getFileStreamPath("old8").exists());
        assertEquals("old8", broadcasts.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded("http://localhost/old.mp3"));
        assertTrue(cache.isDownloaded("http://localhost/new.mp3"));

        // With old8 deleted, a second merge must start no service.
        cache.loadAndMerge("old8");
        assertNull(shadowOf(application).peekNextStartedService());
    }

    @Test
    public void recordsADownloadOfAnotherCacheFile() throws Exception {
        String uri = server.serve("e.mp3", "audio/mpeg", "e".getBytes());
        cache.openFile("a9");
        host.runStartedServices();
        // The download starts while a9 is open but runs after b9 opens. The finished download must
        // be written to a9's file, not b9's open entries, yet still be broadcast and autoplay.
        cache.startDownload(uri, false, true, autoplay);
        cache.openFile("b9");
        host.runStartedServices();
        assertTrue(AudioCacheMap.read(application, "a9").isCached(uri));
        assertFalse(cache.isDownloaded(uri));
        assertEquals(uri, broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(autoplayed());
    }

    @Test
    public void readsAndSetsItemsAndDropsTheOldestPastCapacity() throws Exception {
        String first = download("f.mp3");
        String second = download("g.mp3");
        String secondPath = cache.getFilePath(second);
        new File(secondPath).delete();
        // The second track's file becomes a non-empty directory, so its later eviction fails with
        // an error.
        new File(secondPath, "inside").mkdirs();

        String uri = "http://localhost/h.mp3";
        // QUEUED is set on a uri that was never downloaded and must still be broadcast as a status
        // change.
        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
        host.runStartedServices();
        assertEquals("QUEUED", broadcasts.last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        cache.setItemProgressState(uri, 40, CacheItem.Status.DOWNLOADING);
        // Marked complete while still DOWNLOADING at 40, the item already counts as cached.
        cache.setItemComplete(uri, true);
        assertEquals(40, cache.getItem(uri).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(uri).status);
        assertTrue(cache.isCached(uri));
        // The alternate path joins the cache directory with the file name of the cached path.
        assertEquals(cache.getCacheDirectory() + "/" + new File(cache.getFilePath(first)).getName(), cache.getAlternatePath(first));

        // Runs capacity minus 1 times, so with first, second and h the cache holds capacity plus 2
        // entries. For a capacity of 10, i runs 3 to 11 and adds 9 items, 12 in all. The two
        // oldest, first and second, must go.
        for (int i = 3; i < AudioCacheService.getCacheCapacity() + 2; i++) {
            cache.setItemStatus("http://localhost/" + i, CacheItem.Status.READY);
        }
        host.await(() -> broadcasts.last(CACHE + "broadcast.DELETED") != null && broadcasts.last(CACHE + "broadcast.ERROR") != null);
        assertEquals(first, broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("Unable to delete " + secondPath, broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // first is gone after eviction while the newer h entry stays.
        assertFalse(cache.isDownloaded(first));
        assertTrue(cache.isDownloaded(uri));
    }
}
