/*
 * Checks Playlist, its expander and its loader against a local HTTP server that serves the remote
 * playlists. Each test builds its playlist through the expand helper, which stores the expander in
 * a field that the server thread reads, so the /cancel.pls handler can cancel the very expansion
 * that is fetching it. The JSON test writes a built playlist through PlaylistLoader and reads it
 * back with a new loader. The last test steps through advance and previous under each repeat mode,
 * then checks shuffle and an empty playlist.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the playlist managers rest on: the JSON file, expansion of .pls/.m3u, cancel, advance. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread in expand and read by the server's handler thread when
     * /cancel.pls is served; volatile lets the handler see the newest expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so base can only be built after start; binding
        // to loopback keeps every fetch local.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = "";
                int code = 200;
                if (path.equals("/radio.pls")) {
                    body = "[playlist]\nNumberOfEntries=2\nFile1=http://a.test/one\nTitle1=First\n"
                            + "File2=http://a.test/two\nTitle2=Second\nVersion=2\n";
                } else if (path.equals("/radio.m3u")) {
                    body = "#EXTM3U\n#EXTINF:-1,Listed\nhttp://b.test/one\n\n# note\nhttp://b.test/two\n";
                } else if (path.equals("/cancel.pls")) {
                    // Cancels while the expansion is still waiting on this response; the body
                    // below is still sent, and cancelStopsExpansion shows that its one entry is
                    // kept.
                    expander.cancel();
                    body = "File1=http://c.test/one\n";
                } else {
                    // Any other path, such as gone.pls, answers 404 with an empty body.
                    code = 404;
                }
                byte[] bytes = body.getBytes("UTF-8");
                // For HttpServer a length of -1 means no body while 0 would mean chunked, so the
                // empty 404 replies send -1.
                exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Always passes the five descriptions d0 to d4, enough for the longest file list here; a null
     * mode keeps the expander's default mode.
     */
    private Playlist.PlaylistExpander expand(Playlist.ExpandMode mode, String[] files, String[] titles, String[] types) {
        expander = new Playlist.PlaylistExpander("id", "Radio");
        if (mode != null) expander.expandMode = mode;
        expander.expand(files, titles, new String[] {"d0", "d1", "d2", "d3", "d4"}, types);
        return expander;
    }

    @Test
    public void expandsPlsAndM3uStreams() {
        // The bundled track arrays hold nothing that needs expanding.
        assertFalse(Playlist.needsExpansion(app, R.array.Audio532516_track_types, R.array.Audio532516_track_files));
        Context listing = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources r = app.getResources();
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Resource id 1 yields the types and any other id yields the files; an
                        // uppercase .PLS followed by a query string still counts as a playlist to
                        // expand.
                        return id == 1 ? new String[] {"asset", "stream"} : new String[] {"a", base + "x.PLS?a=1"};
                    }
                };
            }
        };
        assertTrue(Playlist.needsExpansion(listing, 1, 2));
        // Five sources become six items: the asset stays as one, radio.pls gives two, radio.m3u
        // gives two, the 404 of gone.pls gives none and the plain live stream stays as one (1 + 2
        // + 2 + 0 + 1 = 6).
        Playlist playlist = expand(null,
                new String[] {"a.wav", base + "radio.pls", base + "radio.m3u", base + "gone.pls", base + "live"},
                new String[] {"A", "Pls", "", "Gone", "Live"},
                new String[] {"asset", "stream", "stream", "stream", "stream"}).build();
        assertEquals(6, playlist.size());
        assertTrue(playlist.itemAt(0).isBundledAsset());
        assertEquals("http://a.test/one", playlist.uriAt(1));
        assertEquals("http://a.test/two", playlist.uriAt(2));
        // Expanded entries take the source's title and description (Pls, d1) over the .pls file's
        // own Title2; where the source title is empty, as for radio.m3u, the EXTINF title Listed
        // is used.
        assertEquals("Pls", playlist.itemAt(2).title);
        assertEquals("d1", playlist.itemAt(2).description);
        assertTrue(playlist.itemAt(2).isStream());
        assertEquals("http://b.test/one", playlist.uriAt(3));
        assertEquals("Listed", playlist.itemAt(3).title);
        assertEquals("http://b.test/two", playlist.uriAt(4));
        assertEquals(base + "live", playlist.uriAt(5));

        // MANUAL mode keeps the .pls address as a single item.
        playlist = expand(Playlist.ExpandMode.MANUAL, new String[] {base + "radio.pls"}, new String[] {"Pls"},
                new String[] {"stream"}).build();
        assertEquals(base + "radio.pls", playlist.uriAt(0));
    }

    @Test
    public void cancelStopsExpansion() {
        // The server cancels during the first fetch, so expand returns holding only that file's
        // entry and never adds the entries of radio.pls.
        Playlist.PlaylistExpander cancelled = expand(null,
                new String[] {base + "cancel.pls", base + "radio.pls"}, new String[] {"C", "R"},
                new String[] {"stream", "stream"});
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isExpanding());
        Playlist playlist = cancelled.build();
        assertEquals(1, playlist.size());
        assertEquals("http://c.test/one", playlist.uriAt(0));
    }

    @Test
    public void jsonRoundTrip() throws IOException {
        Playlist.PlaylistExpander builder = expand(null, new String[] {"a.wav", "http://f.test/b.mp3"},
                new String[] {"A", "B"}, new String[] {"asset", "file"});
        // The path comes back as the playlist's folder after the round trip.
        builder.path = "Audio532516/playlist_0";
        builder.description = "desc";
        builder.artwork = "art.png";
        builder.author = "me";
        builder.genre = "tones";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.itemAt(1).artist = "Artist";
        playlist.setCurrentIndex(1);
        // Taken before the write so the stored master timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.loadState);
        assertTrue(loader.masterTimestamp >= before && loader.masterTimestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(app);
        assertEquals("id|Radio|Audio532516/playlist_0|desc|art.png|me|tones|SHUFFLE|ALL_TRACKS|1",
                read.id + "|" + read.title + "|" + read.folder + "|" + read.description + "|" + read.artwork
                        + "|" + read.author + "|" + read.genre + "|" + read.shuffleMode + "|" + read.repeatMode
                        + "|" + read.getCurrentIndex());
        AudioItem item = read.itemAt(1);
        // album was never set and reads back as null; the file type comes back as source FILE,
        // which is cacheable.
        assertEquals("http://f.test/b.mp3|B|d1|Artist|null|FILE", item.uri + "|" + item.title + "|"
                + item.description + "|" + item.artist + "|" + item.album + "|" + item.source);
        assertTrue(item.isCacheable());
        assertTrue(read.itemAt(0).isBundledAsset());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader that is already cancelled leaves open without reading, so its timestamp stays
        // 0.
        cancelled.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.open(app, "p.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.masterTimestamp);
        try {
            // A missing file surfaces as FileNotFoundException.
            new Playlist.PlaylistLoader().open(app, "absent.json");
            fail();
        } catch (FileNotFoundException e) {
            // the managers' NOT_FOUND
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = expand(null, new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"asset", "asset", "asset"}).build();
        // On a newly built playlist the first automatic advance lands on track 0.
        assertTrue(playlist.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last of three tracks with the default repeat mode, an automatic advance returns
        // false and stays on 2, while a manual one wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK replays the current track on an automatic advance, but a manual advance still
        // moves on, from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0; previous then wraps back from 0 to 2 and steps from 2 to
        // 1.
        assertTrue(playlist.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        AudioItem current = playlist.currentItem();
        // Shuffling keeps the same current item.
        playlist.shuffle();
        assertSame(current, playlist.currentItem());
        // A playlist built with SHUFFLE comes in shuffled order.
        String[] files = new String[12];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i;
        }
        Playlist.PlaylistExpander shuffled = new Playlist.PlaylistExpander("s", "S").expand(files, files, files, files);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist built = shuffled.build();
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < built.size(); i++) {
            order.add(built.uriAt(i));
        }
        // With twelve tracks, the chance that the shuffled order matches the original is one in
        // 12!, which is 1 in 479001600.
        assertNotEquals(Arrays.asList(files), order);
        // hasSameTracks ignores order and titles: c, a, b with null titles matches a, b, c.
        assertTrue(playlist.hasSameTracks(new Playlist.PlaylistExpander("x", "X").expand(new String[] {"c", "a", "b"},
                new String[3], new String[3], new String[] {"asset", "asset", "asset"}).build()));

        Playlist empty = new Playlist("e", "E");
        // An empty playlist cannot move in either direction and has no current item.
        assertFalse(empty.advance(Playlist.AdvanceSource.MANUAL));
        assertFalse(empty.previous());
        assertNull(empty.currentItem());
    }
}
