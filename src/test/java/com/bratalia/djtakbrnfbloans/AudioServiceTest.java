/*
 * Robolectric tests that drive AudioService by hand, without startService. setUp gives every media
 * source a 2000 ms duration. play() sends a PLAY intent with a track index to onStartCommand and
 * then drains the main looper. playLastTrackThrough() sets a repeat mode, plays index 1 (the last
 * of the two tracks from playlist()) and moves the clock past that duration, so the end-of-track
 * handling runs. The playlist test sends a PLAY that names a different playlist id and checks that
 * only a matching onPlaylistLoaded call resumes it. The last test checks TimeFormatter on its own.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules playback rests on: the repeat mode at a track's end, a PLAY that waits for its playlist, the time format. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Context for the intents and the PendingIntent built in the tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): every track lasts 2000 ms and prepares at once,
        // which makes the 2100 ms below land just past a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // create() runs only onCreate, so each test delivers its commands itself through
        // onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Two tracks, "A" at index 0 and "B" at index 1, with empty descriptions; the same id is
     * passed for both constructor arguments.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, id).expand(new String[] {"/a.mp3", "/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    private void play(int index) {
        Intent intent = new Intent(service.playAction(), null, app, AudioService.class);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TRACK_INDEX", index);
        // Flags 0 and start id 1, as a first startService call would pass them.
        service.onStartCommand(intent, 0, 1);
        // Runs the main-thread work the command posted, so playback has started before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the last track to its end and past it. */
    private void playLastTrackThrough(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        play(1);
        // 2100 ms is 100 ms past the 2000 ms duration, so the completion of track B fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void theRepeatModeActsAtATracksEnd() {
        // One playlist serves all three runs, and each run starts again from index 1.
        service.setPlaylist(playlist("p"));
        playLastTrackThrough(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback and the position becomes -1.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPosition());

        // ONE_TRACK starts "B" again.
        playLastTrackThrough(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("B", service.getTrackTitle());

        // ALL_TRACKS wraps from index 1 to index 0, and the playlist's own playerState follows the
        // service.
        playLastTrackThrough(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("A", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() {
        service.setPlaylist(playlist("held"));
        Intent load = new Intent("load", null, app, Audio532516_PlaylistManager.class);
        Intent intent = new Intent(service.playAction(), null, app, AudioService.class);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TRACK_INDEX", 1);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.PLAYLIST_ID", "other");
        // Request code 1 and flags 0; the service is expected to send this PendingIntent instead
        // of playing the held playlist.
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        // Robolectric records the service that the PendingIntent starts, so its action shows the
        // load was requested.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // onPlaylistLoaded is static; a playlist whose id differs from the requested one leaves
        // "held" in place.
        AudioService.onPlaylistLoaded(playlist("unrelated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("held", service.getPlaylist().id);
        // The matching id replaces the playlist and plays the stored index 1, which is track "B".
        AudioService.onPlaylistLoaded(playlist("other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("other", service.getPlaylist().id);
        assertEquals("B", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void timesReadMinutesAndSecondsThenHours() {
        // 999 ms truncates to 0 s; 65000 ms is 1 min 5 s.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        // 3599000 ms is one second short of an hour, so no hour field appears; 3723000 ms is 3600
        // + 120 + 3 s, which reads 1:02:03.
        assertEquals("59:59", TimeFormatter.formatTime(3599000));
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
    }
}
