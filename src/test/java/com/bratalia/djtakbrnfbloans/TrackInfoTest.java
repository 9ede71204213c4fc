package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog from the context menu of Audio532516. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final List<Runnable> tasks = new ArrayList<Runnable>();

    private HttpServer server;
    private volatile String page;

    @Before
    public void start() {
        AppHost.bindServices();
        tasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                tasks.add(command);
            }
        });
        // Every asset descriptor is one data source for the metadata shadow.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
    }

    @After
    public void stop() {
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Picks a context menu entry (group = action, id = track position) and lets the UI settle. */
    private static void select(Audio532516 activity, int group, int position) {
        AppHost.select(activity, group, position);
        runTasks();
    }

    /** Runs the background work started so far, then the main thread's. */
    private static void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the activity a playlist the way the playlist manager does. */
    static void loadPlaylist(Audio532516 activity, String[] uris, String[] types) {
        String[] titles = new String[uris.length];
        String[] descriptions = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Live " + i;
            descriptions[i] = "Station " + i;
        }
        AppHost.loadPlaylist(activity, new Playlist.PlaylistExpander("test", "Test")
                .expand(uris, titles, descriptions, types).build());
    }

    /**
     * Closes the info dialog with OK. Robolectric's showDialog prepares a managed dialog only when
     * it creates it (Android prepares it on every show), so the dialog is dropped as well.
     */
    private static void closeInfo(Audio532516 activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
    }

    /** The text of a dialog field, or null when the field is hidden. */
    private static String field(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsEmbeddedMetadata() {
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio532516 activity = Robolectric.buildActivity(Audio532516.class).setup().get();

        select(activity, 6, 1);

        assertEquals("Tone A", field(R.id.title_text));
        assertEquals("Generator", field(R.id.artist_text));
        assertEquals("Test Tones", field(R.id.album_text));
        assertEquals("2024", field(R.id.year_text));
        assertEquals(activity.getResources().getStringArray(R.array.Audio532516_track_descriptions)[1],
                field(R.id.description_text));
        assertNull(field(R.id.shoutcast_text));
    }

    /**
     * Android shows the managed dialogs again after recreation (restoreManagedDialogs); Robolectric
     * keeps the dialogs of showDialog outside Activity's own, so the test shows the dialog id that
     * was open, as Android would.
     */
    @Test
    public void rotationKeepsTheDialog() {
        ActivityController<Audio532516> controller = Robolectric.buildActivity(Audio532516.class).setup();
        String title = controller.get().getResources().getStringArray(R.array.Audio532516_track_titles)[2];

        // Turned while the lookup runs: the new screen asks again and shows the info.
        AppHost.select(controller.get(), 6, 2);
        controller.recreate();
        controller.get().showDialog(3);
        runTasks();
        assertEquals(title, field(R.id.title_text));

        // Turned with the info open: it shows the same info.
        controller.recreate();
        controller.get().showDialog(2);
        assertEquals(title, field(R.id.title_text));
        assertEquals(controller.get().getResources().getStringArray(R.array.Audio532516_track_descriptions)[2],
                field(R.id.description_text));
    }

    @Test
    public void streamShowsServerStatusAndFailedLookupIsNotRepeated() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                boolean status = "/7.html".equals(exchange.getRequestURI().getPath());
                byte[] body = (status ? page : "no").getBytes("UTF-8");
                exchange.sendResponseHeaders(status ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String[] uris = { base + "/live", base + "/other", "http://127.0.0.1:" + closed.getLocalPort() + "/live" };
        Audio532516 activity = Robolectric.buildActivity(Audio532516.class).setup().get();
        loadPlaylist(activity, uris, new String[] { "stream", "stream", "stream" });

        page = "<html><body>12,1,30,100,20,128,Artist, Song</body></html>";
        select(activity, 6, 0);
        String lineSep = System.getProperty("line.separator");
        assertEquals("Live 0" + lineSep + lineSep + "Artist, Song", field(R.id.title_text));
        String status = field(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 20)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Station 0", field(R.id.description_text));
        assertEquals(1, hits.get());

        // An answer in another form: the dialog shows the item alone and the stream is remembered.
        closeInfo(activity);
        page = "<html><body>Server busy</body></html>";
        select(activity, 6, 1);
        assertEquals("Live 1", field(R.id.title_text));
        assertNull(field(R.id.shoutcast_text));
        assertEquals(uris[1], activity.lastFailedUri);
        closeInfo(activity);
        select(activity, 6, 1);
        assertEquals("Live 1", field(R.id.title_text));
        assertEquals(2, hits.get());

        // No answer at all.
        closeInfo(activity);
        select(activity, 6, 2);
        assertEquals("Live 2", field(R.id.title_text));
        assertEquals(uris[2], activity.lastFailedUri);
    }
}
