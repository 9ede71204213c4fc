/*
 * Drives AudioCacheService, FileDownloader and the loader, saver and updater services against a
 * local HTTP server, as the screen and the system would drive them. Services never run on their
 * own here: a test takes the intent a service was started with from the shadow's queue through
 * started, runs it with run or buildService, then waits with await for the local broadcast that
 * reports the outcome. setUp resets the static LocalBroadcastManager, makes AsyncTask work run
 * where it is executed, fills the AUDIO bytes and starts the server on a free port. tearDown
 * releases any held response, stops the server and clears the static cache maps named in
 * OWN_FILES.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache, its downloads, files and cache maps, driven as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * X is the prefix of every extra key the tests read, as in X + "TO_PATH".
     */
    static final String X = "com.bratalia.djtakbrnfbloans.extra.";
    /**
     * Prefixes of the broadcast actions sent by the cache service and by the downloader; setUp and
     * the tests append the outcome name, as in CACHE + "DOWNLOADED".
     */
    static final String CACHE = "com.bratalia.djtakbrnfbloans.AudioCache.broadcast.";
    static final String DOWNLOADER = "com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.";
    /**
     * Every cache file name these tests use; tearDown clears the map of each so a map built here
     * is not seen by the next test.
     */
    static final String[] OWN_FILES = { "Audio532516_cache.dat", "audio_cache.dat", "one.dat", "two.dat", "saved.dat" };

    /**
     * setUp fills it with i % 251, so a downloaded file with bytes lost or out of order differs
     * from it, which an array of zeros would not show.
     */
    static final byte[] AUDIO = new byte[20000];

    /**
     * Every intent the receiver got, in arrival order; await removes the one it returns so one
     * broadcast is never matched twice.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds back the rest of /slow.mp3 until counted down; tearDown counts down too, so a handler
     * thread does not wait out its ten seconds after the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a static singleton: receivers of earlier tests' services must not answer here
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Any AsyncTask is run at once on the thread that executes it instead of on a background
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i % 251);
        }
        // Port 0 lets the system pick a free port, read back below to build base; a backlog of 0
        // asks for the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread for each request lets /slow.mp3 block in its handler while other requests
        // are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                OutputStream out = exchange.getResponseBody();
                try {
                    if (path.equals("/page.mp3")) {
                        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                        // The declared length 6 is the byte count of "<html>"; the text/html type
                        // is what the error test expects to find in the message.
                        exchange.sendResponseHeaders(200, 6);
                        out.write("<html>".getBytes("UTF-8"));
                    } else if (path.equals("/slow.mp3")) {
                        // A first part, then the rest once the test lets it go
                        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                        // The length announces five copies of AUDIO while one is sent before the
                        // wait, so the client sees a partial body and keeps reading.
                        exchange.sendResponseHeaders(200, AUDIO.length * 5);
                        out.write(AUDIO);
                        out.flush();
                        // Waits for release or at most ten seconds; the four remaining copies
                        // follow in either case.
                        release.await(10, TimeUnit.SECONDS);
                        for (int i = 1; i < 5; i++) {
                            out.write(AUDIO);
                        }
                    } else if (path.startsWith("/a")) {
                        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                        exchange.sendResponseHeaders(200, AUDIO.length);
                        out.write(AUDIO);
                    } else {
                        // Length -1 sends no body; the 404 is what the error test expects in the
                        // message for /missing.mp3.
                        exchange.sendResponseHeaders(404, -1);
                    }
                } catch (InterruptedException | IOException e) {
                    // The client went away
                } finally {
                    // Closing in finally ends the exchange whether the body was sent in full or
                    // the write failed.
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only the outcomes listed here are recorded; a broadcast with any other action never
        // reaches the list.
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "SAVED", "LOADED" }) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "CANCELLED");
        filter.addAction(DOWNLOADER + "DOWNLOADED");
        filter.addAction(DOWNLOADER + "ERROR");
        // A filter matches only intents whose every category it lists, so adding DEFAULT lets
        // intents carrying that category through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the instance made after the reset above, so only services of this test
        // reach this receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a handler still held on /slow.mp3 finish before the server stops.
        release.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        // The registry of cache maps is static and outlives the test
        for (String name : OWN_FILES) {
            AudioCacheService.putMap(name, null);
        }
    }

    /** The next service the app started of this class; the others started before it are passed over. */
    static Intent started(Class<?> type) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents of other classes met on
        // the way are dropped, and null means the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the next started service of this class as the system would, its work on its own thread. */
    <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent = started(type);
        assertNotNull(type.getSimpleName() + " not started", intent);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for a broadcast, taking it from those received. */
    Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; each round first runs the work queued on
        // the main looper, where local broadcasts are delivered, then scans what was received.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    // The method returns straight after remove, so the for-each iterator never
                    // moves on past the change, which would throw ConcurrentModificationException.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action);
        return null;
    }

    /** A cache service, and a playback service, that the screen's bindService calls reach. */
    static AudioCacheService bindCache() {
        AppHost.bindServices();
        return AppHost.cacheService;
    }

    /** Hands the screen a playlist of remote files, as the playlist manager does. */
    static void loadPlaylist(Audio532516 activity, String... uris) {
        // The same array fills the first three arguments of expand, and the fourth gives the type
        // file for every entry.
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        AppHost.loadPlaylist(activity, new Playlist.PlaylistExpander("test", "Test").expand(uris, uris, uris, types).build());
    }

    /**
     * Passed as a download's callback so a test can see AudioService started with the action
     * test.PLAY once the download completes.
     */
    PendingIntent autoplay() {
        return PendingIntent.getService(app, 0, new Intent("test.PLAY", null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadFromTheMenuPlaysAndDeleteRemovesIt() throws Exception {
        AudioCacheService cache = bindCache();
        Audio532516 activity = Robolectric.buildActivity(Audio532516.class).setup().get();
        String uri = base + "/a.mp3";
        loadPlaylist(activity, uri);

        // Before any download, row 0's context menu offers Download and Play but not Delete
        // download.
        List<String> menu = AppHost.contextMenu(activity, 0);
        assertTrue(menu.containsAll(Arrays.asList("Download", "Play")));
        assertFalse(menu.contains("Delete download"));
        // This selection queues the download: the item is QUEUED, the menu offers Cancel download
        // and the service stays in the foreground until the downloader runs.
        AppHost.select(activity, 11, 0);
        assertEquals(CacheItem.State.QUEUED, cache.getItem(uri).state);
        assertTrue(AppHost.contextMenu(activity, 0).contains("Cancel download"));
        assertFalse(shadowOf(cache).isForegroundStopped());
        // FileDownloader was only started, not run, until here; running it writes the file and
        // sends DOWNLOADED.
        run(FileDownloader.class);
        Intent downloaded = await(CACHE + "DOWNLOADED");
        String path = cache.getFullPath(uri);
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(uri));
        // PROGRESS can be awaited after DOWNLOADED because await searches everything received so
        // far; its TOTAL_BYTES is the full 20000.
        Intent progress = await(DOWNLOADER + "PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        // With no download left, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The finished download also starts AudioService with PLAY for track index 0.
        Intent play = started(AudioService.class);
        assertEquals("com.bratalia.djtakbrnfbloans.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
        // The downloaded track plays from its file.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // The play intent is handed to the bound service directly instead of through run.
        AppHost.audioService.onStartCommand(play, 0, 1);
        // player is a private field, read by reflection to check the data source is the local file
        // path rather than the uri.
        MediaPlayer player = ReflectionHelpers.getField(AppHost.audioService, "player");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());

        menu = AppHost.contextMenu(activity, 0);
        assertTrue(menu.contains("Delete download"));
        assertFalse(menu.contains("Download"));
        // This selection deletes the download: DELETED carries the removed path, and the file and
        // its cache entry are gone.
        AppHost.select(activity, 19, 0);
        assertEquals(path, await(CACHE + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The service is created directly; no activity binds it.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/slow.mp3";
        // download only starts FileDownloader with a request; run then picks that intent up.
        cache.download(uri, false, false, null);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // The first PROGRESS comes from the first 20000 bytes, while the server is still held on
        // release.
        await(DOWNLOADER + "PROGRESS");
        assertEquals(CacheItem.State.DOWNLOADING, cache.getItem(uri).state);

        // cancelDownload starts FileDownloader again; that intent goes to the downloader already
        // running, with start id 2, as the system delivers a second start to a live service.
        cache.cancelDownload(uri);
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // The server sends the rest only now, so the cancel reaches the downloader while it is
        // still mid-file.
        release.countDown();
        await(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        // Neither the finished file nor its .part file is left behind.
        assertFalse(new File(cache.getFullPath(uri)).exists());
        assertFalse(new File(cache.getFullPath(uri) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedAnswersAndRequestsThatDownloadNothing() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/a.mp3";
        cache.download(uri, false, false, null);
        run(FileDownloader.class);
        await(CACHE + "DOWNLOADED");
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Nothing to download: no notification, and the count of downloads stays right
        assertTrue(cache.download(uri, false, false, null));
        await(CACHE + "ALREADY_IN_CACHE");
        assertFalse(cache.download("", false, false, null));
        assertNull(started(FileDownloader.class));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An HTML page and a missing file are errors naming the uri; the last one ends the notification
        String[] expected = { "text/html", "404" };
        String[] uris = { base + "/page.mp3", base + "/missing.mp3" };
        for (int i = 0; i < uris.length; i++) {
            // For i = 0 the /page.mp3 answer is HTML, and for i = 1 /missing.mp3 is a 404; each
            // ends in ERROR naming its uri and leaves no file.
            cache.download(uris[i], false, false, null);
            run(FileDownloader.class);
            Intent error = await(CACHE + "ERROR");
            assertEquals(uris[i], error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(expected[i]));
            assertEquals(CacheItem.State.ERROR, cache.getItem(uris[i]).state);
            assertFalse(new File(cache.getFullPath(uris[i])).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheMapIsSavedAndLoaded() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A download asked for before any cache is selected goes into the first one selected
        String uri = base + "/a.mp3";
        cache.download(uri, false, false, null);
        // The request is held back and run only after the cache is selected and its load has
        // ended.
        Intent request = started(FileDownloader.class);
        cache.selectCache("saved.dat");
        run(AudioCacheLoader.class);
        // No saved.dat has been written in this test, so the load ends in ERROR.
        await(CACHE + "ERROR");
        // Run after the selection, the held download is recorded in saved.dat's map.
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        await(CACHE + "DOWNLOADED");
        // The last download saves the changed cache; a change made while it saves is saved next
        run(AudioCacheSaver.class);
        Thread.sleep(5); // the change comes after the save began
        String other = base + "/b.mp3";
        // A uri never downloaded still gets a CANCELLED entry, which the reload below must keep.
        cache.setState(other, CacheItem.State.CANCELLED);
        assertEquals("saved.dat", await(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        // ONLY_IF_CHANGED asks for a save only if the map changed since the last one; the setState
        // above did, so a second saver is started.
        cache.onStartCommand(new Intent("com.bratalia.djtakbrnfbloans.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        run(AudioCacheSaver.class);
        await(CACHE + "SAVED");

        // The maps are compared by identity: the load puts a new object, read from the file, in
        // place of the registered one.
        AudioCacheMap saved = AudioCacheService.getMap("saved.dat");
        cache.onStartCommand(new Intent("com.bratalia.djtakbrnfbloans.AudioCache.action.LOAD_CACHE"), 0, 1);
        run(AudioCacheLoader.class);
        assertEquals("saved.dat", await(CACHE + "LOADED").getStringExtra(X + "FILENAME"));
        AudioCacheMap loaded = AudioCacheService.getMap("saved.dat");
        assertNotSame(saved, loaded);
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(CacheItem.State.DOWNLOADED, loaded.getState(uri));
        assertEquals(saved.getFullPath(uri), loaded.getFullPath(uri));
        assertEquals(CacheItem.State.CANCELLED, loaded.getState(other));
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The download is asked for while one.dat is current and finishes after two.dat is
        // selected.
        cache.selectCache("one.dat");
        String uri = base + "/a.mp3";
        cache.download(uri, false, true, autoplay());
        Intent request = started(FileDownloader.class);
        cache.selectCache("two.dat");
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        await(DOWNLOADER + "DOWNLOADED");

        // The downloader's result goes through AudioCacheUpdater, which records it in one.dat's
        // map and file, while the current two.dat map stays without it.
        run(AudioCacheUpdater.class);
        assertEquals(uri, await(CACHE + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(AudioCacheService.getMap("one.dat").isDownloaded(uri));
        AudioCacheMap file = AudioCacheLoader.read(app, "one.dat");
        assertTrue(file.isDownloaded(uri));
        assertTrue(new File(file.getFullPath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
        // The autoplay PendingIntent is still sent although its cache is no longer current.
        assertEquals("test.PLAY", started(AudioService.class).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A failed download of a cache no longer current ends its notification and may be asked for again
        String missing = base + "/missing.mp3";
        cache.download(missing, false, false, null);
        request = started(FileDownloader.class);
        cache.selectCache("one.dat");
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        await(DOWNLOADER + "ERROR");
        assertTrue(shadowOf(cache).isForegroundStopped());
        cache.download(missing, false, false, null);
        assertNotNull(started(FileDownloader.class));
    }

    @Test
    public void screenMergesTheSharedCacheFileIntoItsOwn() throws Exception {
        // A capacity of ten and no delete listener, the two arguments the eviction test below
        // gives as 2 and a listener.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setState("http://127.0.0.1/shared.mp3", CacheItem.State.DOWNLOADED);
        // Both files exist before the screen starts: the shared audio_cache.dat and the screen's
        // own Audio532516_cache.dat.
        AudioCacheSaver.write(app, "audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setState("http://127.0.0.1/own.mp3", CacheItem.State.CANCELLED);
        AudioCacheSaver.write(app, "Audio532516_cache.dat", own);
        AudioCacheService cache = bindCache();
        // Starting the screen starts two loads, run here in order: the shared file first, then the
        // screen's own.
        Robolectric.buildActivity(Audio532516.class).setup();

        run(AudioCacheLoader.class);
        assertEquals("audio_cache.dat", await(CACHE + "LOADED").getStringExtra(X + "FILENAME"));
        run(AudioCacheLoader.class);
        assertEquals("Audio532516_cache.dat", await(CACHE + "LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem("http://127.0.0.1/shared.mp3").state);
        assertEquals(CacheItem.State.CANCELLED, cache.getItem("http://127.0.0.1/own.mp3").state);
        // After the merge the shared file is deleted, while its entry and the screen's own both
        // live in the current map.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        // Merged once: it is not asked for again
        cache.mergeCacheFile("audio_cache.dat");
        assertNull(started(AudioCacheLoader.class));
    }

    @Test
    public void pastItsCapacityTheLeastUsedEntryAndItsFileGo() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as key, path and success.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + path + " " + success);
            }
        });
        // The directory is made first so createNewFile can create the two files in it.
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[] { "http://h/1.mp3", "http://h/2.mp3" }) {
            map.setFileName(uri, map.makeFileName(uri));
            assertTrue(new File(map.getFullPath(uri)).createNewFile());
        }
        String evicted = map.getFullPath("http://h/2.mp3");
        assertTrue(evicted.endsWith(".mp3"));
        // Reading 1.mp3 makes it the more recently used, leaving 2.mp3 the least used.
        map.getItem("http://h/1.mp3");
        // A third key in a map of capacity 2 evicts 2.mp3 and deletes its file, reported with
        // success true.
        map.setState("http://h/3.mp3", CacheItem.State.QUEUED);

        assertFalse(map.contains("http://h/2.mp3"));
        assertFalse(new File(evicted).exists());
        assertEquals("[http://h/2.mp3 " + evicted + " true]", deleted.toString());
        assertTrue(map.contains("http://h/1.mp3") && map.contains("http://h/3.mp3"));
        assertTrue(new File(map.getFullPath("http://h/1.mp3")).exists());
    }
}
