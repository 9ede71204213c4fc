/*
 * Launches Audio532516 with its services bound through AppHost and drives it by clicks, menu items
 * and seek bar events, checking both the views and AudioService's state. Started service intents
 * and main-looper work do not run by themselves, so pump runs both after each action, and idleFor
 * moves the clock on for delayed work such as row marking and scrolling. The @Before provider
 * makes every data source two seconds long, which is where the 0:02 totals come from. The static
 * service field holds the AudioService bound by the latest launch.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen as the launcher starts it, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    static AudioService service;
    Audio532516 activity;

    /** Every data source is a two-second track. */
    @Before
    public void twoSecondTracks() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    /** Starts the launcher activity, its services bound through AppHost. */
    static Audio532516 launch() {
        AppHost.bindServices();
        service = AppHost.audioService;
        Application app = RuntimeEnvironment.getApplication();
        // Built from the package manager's launch intent, so the screen starts as it would from
        // the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Audio532516.class, launch).setup().get();
    }

    /** Runs the service intents the screen started, and lets the broadcasts arrive. */
    static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean marked(View row) {
        // The colors are compared as ints against R.color.current_row read from the activity's
        // resources.
        return ((ColorDrawable) row.getBackground()).getColor() == activity.getResources().getColor(R.color.current_row);
    }

    private void click(int id) {
        // A click only sends intents and broadcasts, so pump follows it before anything is
        // checked.
        activity.findViewById(id).performClick();
        pump();
    }

    @Test
    public void launcherShowsThePlaylistAndNoTrack() {
        activity = launch();
        pump();

        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Middle tone", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText());
        assertEquals("A two-second tone at 440 Hz.", ((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() {
        activity = launch();
        pump();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Tapping row 1 plays Middle tone, and its two-second length shows as 0:02.
        list.getChildAt(1).performClick();
        pump();

        assertTrue(service.isPlaying());
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The clock moves on 100 ms before rows 1 and 0 are checked, so posted updates to their
        // backgrounds have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(marked(list.getChildAt(1)));
        assertFalse(marked(list.getChildAt(0)));
        assertTrue(AppHost.contextMenu(activity, 0).containsAll(Arrays.asList("Play", "Pause", "Stop", "Restart")));

        // One second of playback passes, so after pause and play the position is at least 1000 ms
        // and the index is still 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getPosition() >= 1000);

        // From index 1, next goes to 2 (High tone), then two prevs go back to 0 (Low tone).
        click(R.id.next);
        assertEquals("High tone", service.getTrackTitle());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));
        // Another row tapped while paused plays that row's track.
        click(R.id.pause);
        list.getChildAt(2).performClick();
        pump();
        assertEquals("High tone", service.getTrackTitle());
        assertTrue(service.isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called as for a user drag (fromUser true) to 1500 ms; 1.5 s shows as
        // 0:01, so the time is not rounded up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Stop is chosen from the options menu; afterwards play is shown again and pause hidden.
        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatToggleWithToastAndPersist() {
        activity = launch();
        pump();
        String[] uris = new String[8];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "/sdcard/track" + i + ".mp3";
        }
        // Uses AudioCacheTest's helper to load the eight tracks as the playlist manager would.
        AudioCacheTest.loadPlaylist(activity, uris);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The filter before the toggle; a different one afterwards shows the indicator changed
        // state.
        ColorFilter inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The rows show the shuffled order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Each visible row's title is compared with the adapter's item at the same position.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(((AudioItem) adapter.getItem(i)).title,
                    ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertNotEquals(inactive, shuffle.getColorFilter());
        // Each click moves repeat on a step: first the current song, then all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A new screen checks the saved modes in its submenus, and the submenus set them.
        activity = launch();
        pump();
        // The MenuBuilder is filled by the activity's own create and prepare calls, so the checked
        // states come from the activity, not from a shown menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Each choice returns true as handled, and the next prepare checks the chosen items; the
        // service's repeat mode becomes ONE_TRACK.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off)));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single)));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    /**
     * Takes the next activity the screen started, which must be a send intent, and returns its
     * text.
     */
    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        activity = launch();
        pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no track playing, the text names DJ Tak rather than a track.
        assertEquals("Listening to DJ Tak", shared());

        // A long press on a row opens its context menu; Share names that row's track.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The long press shows the context menu as an AlertDialog whose list holds MenuItems, and
        // Share is found among them by title.
        list.getChildAt(2).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals("Share")) {
                shadowOf(items).performItemClick(i);
            }
        }
        assertEquals("Listening to High tone", shared());

        // Once row 0 plays, the options-menu share names that track instead.
        list.getChildAt(0).performClick();
        pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Low tone", shared());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        activity = launch();
        pump();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With no current track, the menu item only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        String[] uris = new String[40];
        String[] types = new String[40];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = "/sdcard/track" + i + ".mp3";
            types[i] = "file";
        }
        AppHost.loadPlaylist(activity, new Playlist.PlaylistExpander(Audio532516.class.getName(), "Long")
                .expand(uris, uris, uris, types).build());
        pump();
        // Item 30 of group 14 makes track 30 current; tracks loaded this way have their path as
        // title.
        RoboMenuItem play = new RoboMenuItem(30);
        play.setGroupId(14);
        activity.onContextItemSelected(play);
        pump();
        assertEquals("/sdcard/track30.mp3", service.getTrackTitle());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling back to the top puts row 30 off screen first, so the check below shows the
        // menu item brought it into view.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 30);
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(layout.findFirstVisibleItemPosition() <= 30 && 30 <= layout.findLastVisibleItemPosition());
        // No toast this time, as a track is current.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Refresh expands the tracks through the playlist manager and saves them; a restart loads that file. */
    @Test
    public void refreshSavesThePlaylistAndARestartLoadsIt() {
        AppHost.bindServices();
        service = AppHost.audioService;
        // Built without the launch intent, after binding the services as launch does.
        ActivityController<Audio532516> controller = Robolectric.buildActivity(Audio532516.class).setup();
        activity = controller.get();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        Object shipped = adapter.getItem(0);

        // Refresh replaces row 0 with a new object while the count stays three, writes
        // Audio532516_playlist.json and records the status SAVED.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();
        Object refreshed = adapter.getItem(0);
        assertNotSame(shipped, refreshed);
        assertEquals(3, adapter.getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio532516_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio532516_playlist.json").exists());

        // As for a playlist whose tracks need expansion: the saved file is loaded on restart.
        ReflectionHelpers.setField(activity, "playlistExpandable", true);
        // stop, restart and start run the activity's restart path without creating it again, so
        // the adapter read above is still the one shown.
        controller.stop().restart().start();
        pump();
        assertNotSame(refreshed, adapter.getItem(0));
        // Same uri in a new object: the item was read back from the saved file, not kept from
        // before.
        assertEquals(((AudioItem) refreshed).uri, ((AudioItem) adapter.getItem(0)).uri);
        assertEquals(PlaylistStatus.SAVED, Audio532516_PlaylistManager.readStatus(activity));
        // The expanded playlist keeps its folder: a bundled track plays.
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        pump();
        assertTrue(service.isPlaying());
    }
}
