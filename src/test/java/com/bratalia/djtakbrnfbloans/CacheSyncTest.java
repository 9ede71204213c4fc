/*
 * Robolectric test of the cache sync over a playlist's tracks. It seeds an AudioCacheMap with one
 * downloaded entry whose file is missing, one whose file exists and one queued entry. It hands
 * that map to AudioCacheService under the screen's cache file name, binds the cache and opens
 * Audio532516 with the three tracks. Each stop and restart of the screen binds again and runs the
 * sync. setUp makes AsyncTasks run inline and resets the broadcast singleton, and tearDown removes
 * the stored map so later tests start without it.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** CacheSyncTask, run by Audio532516 when the cache service is bound. */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {

    @Before
    public void setUp() {
        // Drops the LocalBroadcastManager singleton, so receivers registered by screens in earlier
        // tests are not kept.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs each task on the calling thread, so the sync's background part has finished by the
        // time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        // Storing null under the same name removes the seeded map.
        AudioCacheService.putMap("Audio532516_cache.dat", null);
    }

    @Test
    public void entriesFollowTheirFilesAndQueuedDownloadsStopWhenNotAllowed() throws Exception {
        String gone = "http://127.0.0.1/gone.mp3";
        String kept = "http://127.0.0.1/kept.mp3";
        String queued = "http://127.0.0.1/queued.mp3";
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Both entries get a file name derived from the URI and are marked downloaded, but only
        // "kept" gets a real file below.
        for (String uri : new String[] { gone, kept }) {
            map.setFileName(uri, map.makeFileName(uri));
            map.setDownloaded(uri, true);
        }
        // The directory has to exist before createNewFile can make the file for "kept".
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        assertTrue(new File(map.getFullPath(kept)).createNewFile());
        // The queued entry has only a state: no file name and no downloaded mark.
        map.setState(queued, CacheItem.State.QUEUED);
        // The screen's own cache file, already in memory
        AudioCacheService.putMap("Audio532516_cache.dat", map);
        AudioCacheService cache = AudioCacheTest.bindCache();
        ActivityController<Audio532516> screen = Robolectric.buildActivity(Audio532516.class).setup();
        AudioCacheTest.loadPlaylist(screen.get(), gone, kept, queued);

        // Bound again, the sync runs over these tracks
        screen.stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        // The sync drops the mark for "gone", whose file is absent, keeps it for "kept" and leaves
        // the queued entry queued; while storage can be written, no FileDownloader intent is
        // started.
        assertFalse(cache.isDownloaded(gone));
        assertTrue(cache.isDownloaded(kept));
        assertEquals(CacheItem.State.QUEUED, cache.getItem(queued).state);
        assertNull(AudioCacheTest.started(FileDownloader.class));

        // Storage that cannot be written: no download is allowed and the queued one is cancelled
        new File(map.getFullPath(kept)).delete();
        // A plain file now sits at the directory's path, so nothing can be written under it.
        directory.delete();
        assertTrue(directory.createNewFile());
        screen.stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        // The FileDownloader intent reported here is a CANCEL naming the queued URI in its
        // FROM_URI extra.
        Intent cancel = AudioCacheTest.started(FileDownloader.class);
        assertEquals("com.bratalia.djtakbrnfbloans.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(queued, cancel.getStringExtra(AudioCacheTest.X + "FROM_URI"));
        // The file for "kept" was deleted above, so it loses its downloaded mark as well.
        assertFalse(cache.isDownloaded(kept));
    }
}
