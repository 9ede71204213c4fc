/*
 * Robolectric tests for the two playlist managers, both IntentServices driven by LOAD, EXPAND,
 * SAVE and CANCEL actions under their own prefixes. setUp registers one receiver on a fresh
 * LocalBroadcastManager for five broadcasts of each prefix and clears both static current
 * playlists. run() queues every intent and then drains the service's worker looper and the main
 * looper, so the status read back through readStatus, the files and the recorded broadcasts are
 * settled before assertions. writeFile backdates a saved playlist's masterTimestamp by a chosen
 * age, which the LOAD tests compare against MAX_AGE_MILLISECS, for example 2 days old against a
 * 1-day limit gives STALE.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Both playlist managers driven by their intents: statuses in prefs, files and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the 532516 manager, written out; the 532518 prefix comes from its manager. Both
     * take "action.X" or "broadcast.X" after them.
     */
    private static final String P16 = "com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.";
    private static final String P18 = Audio532518_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are shared by both managers and are not prefixed per manager.
     */
    private static final String EXTRA = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000 ms, one day.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * Broadcasts in arrival order; last() reads the newest, and some tests clear the list so
     * indices count from a single run.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // With DEFAULT in the filter, broadcasts that carry the DEFAULT category still match; an
        // intent with no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[] {P16, P18}) {
            // Five names under each of the two prefixes give ten actions.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // a fresh instance: screens left by earlier tests keep their receivers in the old one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Both current playlists are static, so they are reset to keep one test's playlist from
        // reaching the next.
        Audio532516_PlaylistManager.setCurrentPlaylist(null);
        Audio532518_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds the playlist from the app's own track resource arrays; other tests compare loaded
     * playlists with it through matches().
     */
    private Playlist shipped() {
        return new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio532516_track_files,
                R.array.Audio532516_track_titles, R.array.Audio532516_track_descriptions,
                R.array.Audio532516_track_types).build();
    }

    /** Writes the shipped playlist to name, stamped age milliseconds ago. */
    private void writeFile(String name, long age) throws Exception {
        // Saves through PlaylistLoader, then reads the JSON back and replaces only
        // masterTimestamp; a negative age stamps the file in the future.
        new Playlist.PlaylistLoader(shipped()).write(app, name);
        File file = app.getFileStreamPath(name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("masterTimestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    /**
     * A null maxAge leaves MAX_AGE_MILLISECS out, as the SAVE intents do.
     */
    private static Intent intent(String action, String fileName, Long maxAge) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        if (maxAge != null) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        return intent;
    }

    /**
     * Gives the four resource array ids to expand from and asks for a save to fileName after
     * expanding.
     */
    private static Intent expandIntent(String action, String fileName) {
        Intent intent = intent(action, fileName, null);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio532516_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio532516_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio532516_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio532516_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Starts the service with the intents, as startService does, and waits for its worker thread. */
    private <T extends IntentService> T run(Class<T> type, Intent... intents) {
        T service = Robolectric.buildService(type).create().get();
        for (Intent intent : intents) {
            // Every intent is queued before any runs, so a CANCEL passed first is handled before
            // the intents after it, in order.
            service.onStartCommand(intent, 0, 1);
        }
        // IntentService's private worker looper: idling it runs each queued intent; idling the
        // main looper then delivers the broadcasts that LocalBroadcastManager posted.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private PlaylistStatus status18() {
        return Audio532518_PlaylistManager.readStatus(app);
    }

    private String last(String extra) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // A null key returns the action; any other key reads a string extra under the EXTRA
        // prefix.
        return extra == null ? intent.getAction() : intent.getStringExtra(EXTRA + extra);
    }

    @Test
    public void load532518() throws Exception {
        // 1000 ms old against a 1-day limit is FRESH; the loaded broadcast carries the application
        // class name as PLAYLIST_ID.
        writeFile("fresh.json", 1000);
        run(Audio532518_PlaylistManager.class, intent(P18 + "action.LOAD", "fresh.json", DAY));
        assertEquals(PlaylistStatus.FRESH, status18());
        assertEquals(P18 + "broadcast.PLAYLIST_LOADED", last(null));
        assertEquals(app.getClass().getName(), last("PLAYLIST_ID"));
        assertTrue(shipped().matches(Audio532518_PlaylistManager.getCurrentPlaylist()));

        // 2 days old exceeds the 1-day limit, so the result is STALE with a NOT_LOADED broadcast
        // whose STATUS is "STALE".
        writeFile("old.json", 2 * DAY);
        run(Audio532518_PlaylistManager.class, intent(P18 + "action.LOAD", "old.json", DAY));
        assertEquals(PlaylistStatus.STALE, status18());
        assertEquals(P18 + "broadcast.PLAYLIST_NOT_LOADED", last(null));
        assertEquals("STALE", last("STATUS"));
        // A timestamp 1 day in the future is also rejected as STALE.
        writeFile("future.json", -DAY);
        run(Audio532518_PlaylistManager.class, intent(P18 + "action.LOAD", "future.json", DAY));
        assertEquals(PlaylistStatus.STALE, status18());
        // The manager's own load intent accepts the 2-day-old file as FRESH.
        run(Audio532518_PlaylistManager.class, Audio532518_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(PlaylistStatus.FRESH, status18());

        run(Audio532518_PlaylistManager.class, intent(P18 + "action.LOAD", "absent.json", DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, status18());
        assertEquals("NOT_FOUND", last("STATUS"));

        // An empty file name gives ERROR_LOADING and the generic ERROR broadcast, not NOT_FOUND.
        run(Audio532518_PlaylistManager.class, intent(P18 + "action.LOAD", "", DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, status18());
        assertEquals(P18 + "broadcast.ERROR", last(null));
    }

    @Test
    public void expand532518SavesAfter() throws Exception {
        // setUp left no current playlist, so expanding fails with ERROR_EXPANDING.
        run(Audio532518_PlaylistManager.class, expandIntent(P18 + "action.EXPAND", "x.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status18());

        // The source sets genre and folder so the test can check that expansion carries them over.
        Playlist source = new Playlist("list", "List");
        source.genre = "Tones";
        source.folder = "Audio532516/playlist_0";
        Audio532518_PlaylistManager.setCurrentPlaylist(source);
        // Cleared so index 0 and 1 hold this run's EXPANDED and SAVED broadcasts, in that order.
        broadcasts.clear();
        run(Audio532518_PlaylistManager.class, expandIntent(P18 + "action.EXPAND", "x.json"));
        assertEquals(PlaylistStatus.SAVED, status18());
        assertEquals(P18 + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(P18 + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audio532518_PlaylistManager.getCurrentPlaylist();
        // Three items come from the resource arrays; item 1 is expected to be a bundled asset.
        assertEquals(3, expanded.size());
        assertEquals("Middle tone", expanded.itemAt(1).title);
        assertTrue(expanded.itemAt(1).isBundledAsset());
        assertEquals("Tones", expanded.genre);
        assertEquals("Audio532516/playlist_0", expanded.folder);
        // Reading x.json back gives a playlist that matches the expanded one, which shows the save
        // wrote it.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "x.json");
        assertTrue(expanded.matches(loader.readPlaylist(app)));
    }

    @Test
    public void save532518() throws Exception {
        Audio532518_PlaylistManager.setCurrentPlaylist(shipped());
        // Saving to an empty file name gives ERROR_SAVING.
        run(Audio532518_PlaylistManager.class, intent(P18 + "action.SAVE", "", null));
        assertEquals(PlaylistStatus.ERROR_SAVING, status18());
        assertEquals(P18 + "broadcast.ERROR", last(null));
        assertEquals("ERROR_SAVING", last("STATUS"));
        run(Audio532518_PlaylistManager.class, intent(P18 + "action.SAVE", "s.json", null));
        assertEquals(PlaylistStatus.SAVED, status18());
        assertEquals(P18 + "broadcast.PLAYLIST_SAVED", last(null));
        // The SAVED broadcast echoes the file name it wrote.
        assertEquals("s.json", last("FILENAME"));
        assertTrue(app.getFileStreamPath("s.json").exists());
    }

    @Test
    public void cancel532518() throws Exception {
        // Age 0 and a max age of 0 ms; the CANCEL queued first turns the LOAD into
        // CANCELLED_LOADING.
        writeFile("c.json", 0);
        Playlist before = new Playlist("before", "Before");
        Audio532518_PlaylistManager.setCurrentPlaylist(before);
        run(Audio532518_PlaylistManager.class, new Intent(P18 + "action.CANCEL"),
                intent(P18 + "action.LOAD", "c.json", 0L));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status18());
        assertEquals(P18 + "broadcast.ERROR", last(null));
        assertEquals("CANCELLED_LOADING", last("STATUS"));
        // The cancelled load leaves the current playlist as the same object.
        assertSame(before, Audio532518_PlaylistManager.getCurrentPlaylist());

        // A cancel before an expansion: one error, and the status stays cancelled, in both managers
        Audio532516_PlaylistManager.setCurrentPlaylist(before);
        // The manager class is chosen from the prefix, so each manager gets the same CANCEL then
        // EXPAND pair.
        for (String prefix : new String[] {P18, P16}) {
            broadcasts.clear();
            Class<? extends IntentService> manager = P18.equals(prefix)
                    ? Audio532518_PlaylistManager.class : Audio532516_PlaylistManager.class;
            run(manager, new Intent(prefix + "action.CANCEL"), expandIntent(prefix + "action.EXPAND", "c.json"));
            // Exactly one broadcast, the cancellation error, so neither EXPANDED nor SAVED is
            // sent.
            assertEquals(1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", last("STATUS"));
        }
        // The stored status of both managers stays CANCELLED_EXPANDING, not a save status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status18());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio532516_PlaylistManager.readStatus(app));
    }

    @Test
    public void expand532516CopiesArtwork() {
        // As Audio532516.expandPlaylist builds its source playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // path and artwork are set on the builder, and the expanded playlist is expected to keep
        // the artwork "cover.png".
        builder.path = "Audio532516/playlist_0";
        builder.artwork = "cover.png";
        Audio532516_PlaylistManager.setCurrentPlaylist(builder.build());
        run(Audio532516_PlaylistManager.class, expandIntent(P16 + "action.EXPAND", "Audio532516_playlist.json"));
        assertEquals(PlaylistStatus.SAVED, Audio532516_PlaylistManager.readStatus(app));
        Playlist expanded = Audio532516_PlaylistManager.getCurrentPlaylist();
        assertEquals("cover.png", expanded.artwork);
        assertEquals(3, expanded.size());
        assertTrue(app.getFileStreamPath("Audio532516_playlist.json").exists());
    }

    @Test
    public void load532516() throws Exception {
        // The 532516 manager also rejects a 2-day-old file as STALE and leaves its current
        // playlist null.
        writeFile("Audio532516_playlist.json", 2 * DAY);
        run(Audio532516_PlaylistManager.class, intent(P16 + "action.LOAD", "Audio532516_playlist.json", DAY));
        assertEquals(PlaylistStatus.STALE, Audio532516_PlaylistManager.readStatus(app));
        assertEquals(P16 + "broadcast.PLAYLIST_NOT_LOADED", last(null));
        assertNull(Audio532516_PlaylistManager.getCurrentPlaylist());

        writeFile("Audio532516_playlist.json", -DAY);
        run(Audio532516_PlaylistManager.class, intent(P16 + "action.LOAD", "Audio532516_playlist.json", DAY));
        assertEquals(PlaylistStatus.STALE, Audio532516_PlaylistManager.readStatus(app));

        // the app's own load intents: one day, then the PLAYLIST_LOAD_INTENT with no age limit
        writeFile("Audio532516_playlist.json", DAY - 60000);
        run(Audio532516_PlaylistManager.class, intent(P16 + "action.LOAD", "Audio532516_playlist.json", DAY));
        assertEquals(PlaylistStatus.FRESH, Audio532516_PlaylistManager.readStatus(app));
        // Two days old again, but createLoadIntent loads it, broadcasts PLAYLIST_LOADED and yields
        // the shipped tracks.
        writeFile("Audio532516_playlist.json", 2 * DAY);
        run(Audio532516_PlaylistManager.class,
                Audio532516_PlaylistManager.createLoadIntent(app, "Audio532516_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Audio532516_PlaylistManager.readStatus(app));
        assertEquals(P16 + "broadcast.PLAYLIST_LOADED", last(null));
        assertTrue(shipped().matches(Audio532516_PlaylistManager.getCurrentPlaylist()));

        // No file by that name gives NOT_FOUND.
        run(Audio532516_PlaylistManager.class, intent(P16 + "action.LOAD", "none.json", DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio532516_PlaylistManager.readStatus(app));
    }
}
