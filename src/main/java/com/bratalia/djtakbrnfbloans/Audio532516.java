/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a RecyclerView, and drives a
 * bound playback service and a bound cache service through intents and direct calls. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves an expandable
 * playlist, unbinds the services and unregisters the receivers. The service fields are therefore
 * live only between those calls. The playlist is either built straight from resource arrays in
 * onCreate or arrives later from the playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and pass it to the playback service. Playback changes come
 * back as STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts, which
 * update the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes are
 * stored in SharedPreferences and read back wherever a mode is needed.
 */
package com.bratalia.djtakbrnfbloans;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio532516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean defaultsEnabled = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set from the vibrant swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * -1 means no label has been picked; onCreate fills in the default label id, and the share
     * actions use that label when no track text exists.
     */
    int appLabelId = -1;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission step; -1 in both means nothing is pending. The kind is also the request code of
     * the storage permission request, so onRequestPermissionsResult can map the answer back to it.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is made lazily and reused; showToast only replaces its text before showing it
     * again.
     */
    private Toast toast = null;
    /**
     * Last text given to setTitleText, stored even when no title view exists yet; comparisons
     * against the no_track string decide whether later updates may overwrite the title, and it
     * survives recreation through the saved state.
     */
    private String statusText;

    /**
     * Both start as white with alpha 0xDF; applyColors replaces them once theme or swatch colors
     * are known. Controls that are switched on use activeColor, and shuffle and repeat when off
     * use inactiveColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStart checks both so a second bind is not requested while the first is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Reference taken from the binder on connection; most calls on it are guarded by null checks,
     * and onDestroy drops it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between the cache connection callback and onStop or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheLoader pendingLoader;

    /**
     * Started on each cache connection with this activity attached, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * All five start true; each gates both offering the matching menu entry or button and acting
     * on it when chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * The activity's playlist; it may be replaced by the playback service's own instance, or by
     * the playlist manager's, so other code must not keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding; such a playlist comes from the playlist
     * manager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of refreshList or the service connection first sees both a playlist and
     * the service may start track 0 and then clear it.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist needs
     * expanding.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    /**
     * Each run of the blinker flips the current-time label between visible and invisible while
     * playback is paused; showStatusText stops it and leaves the label visible.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed and used to post dialog work from metadata
     * callbacks back onto its thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * cleared once used so a later refresh or reconnect does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated view of the track info dialog (id 2); onPrepareDialog fills it from the trackInfo*
     * strings below, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind the progress dialog (id 3); non-null means a
     * fetch is under way, and it is saved and restored so the fetch can resume after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    boolean showingTrackInfo;

    /**
     * Uri of the last stream whose metadata fetch failed, saved across recreation; volatile so a
     * read on any thread sees the latest write.
     */
    volatile String lastFailedUri;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the checks below treat a null result
            // from it as no service.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so they reflect the
            // service's state even when no playlist is loaded yet.
            refreshPlaybackUi();

            // A pause broadcast sent while the activity was unbound would have been missed, so
            // blinking is restarted here when the service is already paused on this playlist.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists: an empty service takes this playlist without autostart; when
            // the service already holds the same playlist, the activity adopts the service's
            // instance so the current index and player state match, and the adapter is pointed at
            // it too.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A pending auto-play track takes priority over refreshPending; both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow the saved preferences first, falling back to the playlist or
            // service modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // The cache service reference comes from the same binder pattern as the playback
            // service.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is merged in first and then this screen's own cache file is
            // selected, so the sync task below works against that selection.
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Audio532516_cache.dat");

            // The activity is attached before execute because doInBackground reads every field
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio532516.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped because any loader waiting on the cache service can no longer reach it.
            pendingLoader = null;
        }
    };

    /**
     * Builds the share text for an item. With a title, present artist, album and year follow in
     * parentheses, comma-separated in that order; a stream then gets a space and its uri appended.
     * Without a title the uri alone is used. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", then formatted through the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three extra fields is
                // present, so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String trackText = title + " (";

                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                    title = trackText;
                }

                // Only streams have their uri appended, because for files the title alone names
                // the track.
                if (item.isStream()) {
                    String uri = item.uri;

                    if (title.length() > 0) {
                        trackInfo = title + " ";
                    }
                    trackInfo += uri;
                }
                else {
                    trackInfo = title;
                }
            }
            else {
                // An item with no title falls back to its uri, and with neither the result stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        // Empty when there is nothing to name, so callers fall back to the app label.
        return trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second step of setting a sound: the write-settings check has already passed, and here
     * external storage write permission is checked. When granted, kinds 1, 2 and 3 map to the
     * RingtoneManager ringtone, notification and alarm types and the ringtone service starts at
     * once. Otherwise a rationale dialog or a direct request follows, with the kind as request
     * code so onRequestPermissionsResult can resume.
     */
    private void setAsSoundWithPermission(int ringtoneType, int position) {
        // The pending values are recorded first so the dialog handlers and the permission result
        // can use them after this method returns.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        boolean permissionGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!permissionGranted) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                // OK asks for the permission; Cancel, any other button, or dismissing the dialog
                // clears the pending request so a later result cannot act on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio532516.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the system prompt is shown straight away with the
                // ringtone kind as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // A kind other than 1, 2 or 3 starts nothing, but the pending values are still cleared
            // below.
            switch (ringtoneType) {
                case 1: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, accepting a saved
     * copy no older than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED
     * broadcast, which installs the playlist, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.action.LOAD",
                null,
                this,
                Audio532516_PlaylistManager.class);
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.FILENAME",
                "Audio532516_playlist.json");
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Receives a stream metadata result for an item. It clears the fetch state at once, then on
     * the handler's thread closes the progress dialog, builds the title and a statistics block,
     * and opens the info dialog (id 2). Example: a non-empty stream title gives item title, two
     * line separators, then the stream title.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // A null result, or the shared empty result, leaves only the item title and an
                    // empty statistics block, which onPrepareDialog then hides.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // online is treated as a flag, where any non-zero value counts as online;
                        // listener counts, peak, maximum and bitrate follow, one per line.
                        shoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so these are cleared to keep values
                    // from an earlier file's dialog out of this one.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUri(item.uri);
                }
            });
        }
    }

    /** Clears the pending track info request. */
    void resetTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new track info dialog starts at its top. */
    void initShowTrackInfoFromButton() {
        trackInfoScrollY = 0;
    }

    /** Drops the old info dialog so that it is built afresh. */
    void updateTrackInfoState() {
        removeDialog(2);
    }

    /**
     * Applies the mode to both the activity's playlist and the service's. Switching to SHUFFLE
     * reorders the activity's list at once. The service's playlist is shuffled separately only
     * when there is no activity playlist or when its tracks differ from the activity's. The mode
     * is then stored under PLAYLIST_MODE and a toast shown if text was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist activityPlaylist = this.playlist;
        if (activityPlaylist != null) {
            activityPlaylist.shuffleMode = shuffleMode;
            // Shuffling reorders the activity's own playlist right away, and the list shows it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                activityPlaylist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Setting the mode on the service's playlist keeps later track changes in the service
        // consistent with the icon shown here.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (activityPlaylist == null) {
                    servicePlaylist.shuffle();
                }
                else if (!servicePlaylist.hasSameTracks(activityPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The enum name is stored so readSavedShuffleMode can turn it back with valueOf; commit
        // writes before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Button taps pass a toast text; menu choices pass null and show no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, then updates the
     * icon and stores the mode under REPEAT_MODE, so the next getRepeatMode returns it whatever
     * the playlist or service state.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat drawable in the inactive tint; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain repeat drawable, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One listener serves both the OK and Cancel buttons, so callers switch on the button id; the
     * cancel listener covers dismissal with back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause when both views exist: pause only while the service
     * plays and that playback is this screen's playlist, play otherwise. The views are found
     * lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a non-empty relative name exists as a file in
     * its cache directory; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Example: with lastFailedUri "x", uri "x" gives false and uri "y" gives true.
     */
    private boolean isNewFailedUri(String uri) {
        // True for any non-null uri that differs from the last failed one. With lastFailedUri null,
        // every non-null uri counts as new.
        return (uri != null && !uri.equals(lastFailedUri));
    }

    /**
     * First step of setting a sound when the app cannot write system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult then resumes with the
     * pending values; Cancel or dismissing clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bratalia.djtakbrnfbloans"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /** Hands the newly loaded playlist to the service, keeping the current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over until both the service and a new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // When the service's playlist differs from the activity's but is the same logical
                // playlist as the new one, the current track is carried over. The service's own
                // index is kept if its item is still the service's current item; otherwise the new
                // list is searched for that item, then for its uri. Example: the current track
                // moved from 3 to 5 gives 5; not found gives -1, which leaves the new list's index
                // alone.
                if (!audioPlaylist.matches(playlist)) {
                    // A service playing some other playlist is left untouched: the return skips
                    // the hand-over below.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(audioPlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, held this screen's playlist, or held the
            // same logical playlist as the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * swatchColor -1 means no swatch: the primary color of the toolbar theme becomes the active
     * color, and if that theme attribute is missing the previous activeColor stays. The inactive
     * color is the active one tinted through the toolbar theme, or equal to it without a theme.
     * Transport buttons and time and title text get the active color, while the shuffle and repeat
     * icons get the inactive one until their update methods tint them again.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
                activeColor = swatchColor;
            }
        }
        else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.tintColor(ThemeUtils.getThemeStyle(this, resId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a remote stream, and, for the ringtone type only, that the device has telephony; the
     * first failed check shows a long toast and stops. On success the item, the playlist folder
     * and the type are sent to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        boolean isLoaded = isExternalStorageMounted();
        if (isLoaded) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.itemAt(trackIndex);
                }
                if (item != null) {
                    // Remote streams have no local file, so they cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.source.isRemote()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = this.hasTelephony();
                    if (!hasTelephony) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bratalia.djtakbrnfbloans.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bratalia.djtakbrnfbloans.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bratalia.djtakbrnfbloans.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found once and reused; onStop does not clear it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first so the service, which gets this same playlist,
     * starts from it. The item is looked up through the adapter, and nothing is sent without both
     * an item and a service. The play intent carries the track position as TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi rewrite the title
            // from the service, since that method replaces it whenever titleView is null.
            titleView = null;

            // If not bound yet, the play intent itself is bound, and the connection callback
            // refreshes the controls; otherwise they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types named here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and the
     * saved state still see the intended text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts an expansion of the playlist from its resource arrays through the playlist manager. A
     * playlist with path, expand mode, current shuffle and repeat modes and this class as id is
     * built without the resource arrays and published as the manager's current playlist before the
     * intent is sent. The resource ids and SAVE_AFTER_EXPANDING go in the intent. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio532516_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio532516/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio532516_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532516_track_files);
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532516_track_titles);
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532516_track_descriptions);
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532516_track_types);
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.FILENAME",
                "Audio532516_playlist.json");
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only points it at the current playlist, then
     * restores the saved scroll position. A pending auto-play track or refreshPending starts
     * playback only if the service is still loading, or is paused on another playlist. Example:
     * with the service already playing this playlist, autoPlayTrack is cleared without calling
     * playTrack, so the running track is not restarted.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532516));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                    if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                    if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed file name, private to this app; it holds the shuffle and repeat modes.
        return getSharedPreferences("com.bratalia.djtakbrnfbloans.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode gives OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Reads the per-activity preferences written by saveListPosition; with nothing stored the list
     * scrolls to item 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current track, in the per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same logical playlist as this screen; the
     * receivers, prev/next buttons and controls all gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Ends the paused blink and leaves the current time visible.
     */
    private void showStatusText() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no separate permission is needed to write system settings, so older
        // devices count as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // none hides ringtone options.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the refresh menu item yet, the request is remembered so onCreateOptionsMenu can
     * start it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when there is no menu item, so a later menu build does
     * not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the playback controls with the service. The seek bar is found again on each call,
     * since onStop drops it. When the service plays this playlist and has a track, the bar's range
     * becomes the duration and its value the position, and the one-second updater starts if
     * playing. Otherwise the bar is disabled and the labels are reset to "0:00" and the no-track
     * title.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no title view is cached, no text has been
                    // set, or it shows the no-track text, so now-playing text from broadcasts is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // Position -1 from the service means no position is known; the bar goes to 0
                    // and the label stays "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatTime(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    // Duration -1 likewise leaves the total label at "0:00".
                    if (duration != -1) {
                        timeText = TimeFormatter.formatTime(duration);
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each refresh; only changes made by the user seek
                // the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking reaches the service only while it plays this playlist,
                                // but the label follows the thumb either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                showStatusText();
                // The list is redrawn so rows stop showing playing or paused marks for this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static current playlist before sending SAVE, so
     * the manager service can pick it up when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.action.SAVE",
                null,
                this,
                Audio532516_PlaylistManager.class);
        intent.putExtra(
                "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.FILENAME",
                "Audio532516_playlist.json");
        Audio532516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service is playing, and stops after
     * the first run that finds it not playing. It does nothing once the service reference or the
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            String timeText;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 shows "0:00" on the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatTime(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the track position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     * Track info is offered only for a real item, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);

            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Cache and playback entries, each offered when its handler in onContextItemSelected acts.
            CacheItem cacheItem = (item != null && audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // A track counts as downloading while queued or in progress; without an item or a
            // bound cache service the empty cache item is used.
            boolean downloading = cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING;
            // Cacheable local items offer cancel while downloading, or download when not yet kept;
            // a kept download offers delete instead.
            if (item != null && item.isCacheable() && !item.source.isRemote()) {
                if (downloading) {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else if (!cacheItem.pinned) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
            if (cacheItem.pinned) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause, stop and restart apply only to the track list the service is playing, and
            // only to playable positions; playlist is non-null here through the outer check.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the parent screen can be reached with the
        // "material" value.
        return navigationHelper.canNavigate(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is not used;
     * the permission is checked again instead. If now allowed and a request is pending, the
     * storage permission step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need the service and
     * return once the intent is sent. Prev and next move the service's track while it plays this
     * playlist; otherwise they only move this playlist's cursor and redraw the list, without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this screen's playlist before the play intent, and playback
                    // starts from the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TRACK_INDEX", position);
                    intent.putExtra("com.bratalia.djtakbrnfbloans.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.pauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.stopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.prev) {
                // Without this playlist playing, the cursor moves locally so the next play tap
                // starts from the chosen track.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(audioService.previousAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                    return;
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(audioService.nextAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                    return;
                }
                else if (playlist != null) {
                    // MANUAL is passed as the advance source, as for a user skip, unlike automatic
                    // end-of-track advancing.
                    playlist.advance(Playlist.AdvanceSource.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two modes, based on the stored mode rather than
                // the icon.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id holds the track position and -1 goes to the superclass. Ringtone, notification
     * and alarm first need permission to write system settings, then storage permission, before
     * the ringtone service runs. A handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            boolean canWrite;
            AudioItem audioItem;
            Intent intent = null;
            boolean logEvent = false;

            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        canWrite = canWriteSettings();
                        if (canWrite) {
                            setAsSoundWithPermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        canWrite = canWriteSettings();
                        if (canWrite) {
                            setAsSoundWithPermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        canWrite = canWriteSettings();
                        if (canWrite) {
                            setAsSoundWithPermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // The share text comes from the item; if getNowPlayingText finds nothing to name,
                // "listening to" plus the app label is used.
                case 4: {
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.itemAt(id);

                            String shareText;
                            if (sharedItem != null) {
                                shareText = getNowPlayingText(sharedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabels.labelFor(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Downloads a cacheable local track and plays it once done. A PLAY intent carries
                // the position, playlist id, the manager's action prefix, the title and a pending
                // intent that reloads the saved playlist, and is wrapped in a PendingIntent for
                // the cache service to fire. Each PendingIntent gets its own code from
                // RequestCodes so the two do not resolve to the same one.
                case 11: {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isRemote()) {
                            int requestCode = RequestCodes.nextCode();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.bratalia.djtakbrnfbloans.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio532516_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio532516_PlaylistManager.createLoadIntent(this, "Audio532516_playlist.json");
                            playIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts it with the same
                                // pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.bratalia.djtakbrnfbloans.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                logEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isRemote()) {
                            // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
                            // is sent for the uri; with one, the download is cancelled directly.
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.bratalia.djtakbrnfbloans.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Needs both a playlist and a bound cache service, or nothing is deleted.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.itemAt(id);
                        if (audioItem != null) {
                            String playlistUri = audioItem.uri;
                            audioCacheService.delete(playlistUri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(id);
                    logEvent = true;
                    break;
                }
                case 15: {
                    playTrack(id);
                    logEvent = true;
                    break;
                }
                // Pauses only when the service plays this playlist and the position is playable;
                // autostart is switched off first so the service does not start the track again on
                // its own.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id);
                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.pauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id);
                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.stopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Restart seeks the service back to 0 when it plays this playlist, and sets the
                // track's cache job id to 0 when the cache service is bound; the list is redrawn
                // if either was done.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean canRestart = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id);
                        if (canRestart) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setJobId(playlist.uriAt(id), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setJobId(playlist.uriAt(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes a kept download, calling the cache service directly when bound or
                // sending it a DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.bratalia.djtakbrnfbloans.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Only records the item and opens the progress dialog; onPrepareDialog for dialog
                // 3 starts the metadata fetch.
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.itemAt(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar and wires its buttons, sets up the list, restores dialog and
     * refresh state from a saved bundle, reads any auto-play track from the intent, and then
     * chooses how to get the playlist. That choice runs last because it can call refreshList,
     * which needs the list and autoPlayTrack set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532516_activity_title);

        // The controls are inflated into the stub; an inflated id of -1 leaves the id of the
        // layout's root view unchanged.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These fields are still null on a fresh instance; the find-once pattern matches
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list is found without a null check, so the audio_main layout must contain a recycler
        // view with this id.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.defaultLabelId(this);
        }

        boolean started = false;
        // A saved item under GettingTrackInfo means a metadata fetch was running when the activity
        // was destroyed; started records that for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUri = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                started = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved status is shown at once so the title does not flash the no-track text
                // before the service connects.
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading or expanding, no new request is made; the activity
        // waits for its broadcast.
        boolean isLoading = Audio532516_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading) {
            playlistExpandable = Playlist.needsExpansion(
                    this,
                    R.array.Audio532516_track_types,
                    R.array.Audio532516_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; zero is passed instead when a
                // track info dialog is showing or being fetched.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || started) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // with the stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio532516/playlist_0";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio532516_track_files,
                        R.array.Audio532516_track_titles,
                        R.array.Audio532516_track_descriptions,
                        R.array.Audio532516_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the expansion flags are computed here;
            // on recreation they came from the saved bundle above.
            if (savedInstanceState == null) {
                boolean needsExpansion = Playlist.needsExpansion(
                        this,
                        R.array.Audio532516_track_types,
                        R.array.Audio532516_track_files);
                playlistExpandable = needsExpansion;
                needRefreshAction = needsExpansion;
            }

            boolean isExpanding = Audio532516_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SettingsLoader.loadAds(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress dialog; cancelling it cancels a
     * running fetch and clears the fetch state. Dialog 2 is the track info dialog, whose view is
     * inflated here and filled in onPrepareDialog. OK or cancel clears showingTrackInfo so it is
     * not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
     * is kept only when the playlist needs expanding, and its reference is stored so the refresh
     * animation can start, including one requested earlier while the item did not yet exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        SettingsLoader.loadAds(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches options menu choices. Refresh saves the scroll position before expanding so
     * refreshList can restore it afterwards. Repeat and shuffle choices need a playlist and do not
     * show toasts. Stop is reported handled even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current track, or says there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Share text prefers the service's current track title unless it is the no-track text;
            // a stream then adds a space and its uri. Without a service track, the playlist's
            // current item is described instead, and with neither the app label is used.
            case R.id.share: {
                String sharingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            sharingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStream()) {
                            if (sharingText.length() > 0) {
                                sharingText += " ";
                            }
                            sharingText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharingText = getNowPlayingText(playlist.currentItem());
                }

                String shareText = sharingText.length() == 0
                        ? getString(R.string.listening_to, AppLabels.labelFor(this, appLabelId))
                        : sharingText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.stopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo* strings before each showing, and for dialog 3 starts the
     * metadata fetch for trackInfoItem. Artist, album, year, statistics and description each show
     * their heading, rule and value together only when the text is non-empty, and hide all three
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Without a title the track_has_no_title string is shown.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                valueText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                valueText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                valueText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied in a post, after the ScrollView has
                        // laid out the new text, since scrolling before layout would have no
                        // content to scroll.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a remote stream the metadata fetch is skipped when its uri equals the last
                // failed one, and the dialog opens at once with an empty result; otherwise
                // StreamMetadataTask fetches it, and its listener is built from this activity and
                // the item.
                if (item.source.isRemote()) {
                    String path = item.uri;
                    if (isNewFailedUri(path)) {
                        trackInfoItem = item;
                        StreamMetadataTask.Listener callback = new TrackResultListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{path});
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    // Local results come back through this listener, which posts to the handler so
                    // the dialogs are changed on its thread. An empty fetched title falls back to
                    // the item's title, and the statistics block is empty.
                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override
                        public void onResult(final String title, final String artist, final String album, final String year) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        removeDialog(3);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are opened through the asset manager, prefixed with the
                    // playlist folder when it is set. Example: folder "tracks" and uri "a.mp3"
                    // open "tracks/a.mp3". If opening throws IOException, the fetch state is
                    // cleared and the fallback runnable is posted with the item.
                    if (item.isBundledAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new FallbackTrackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other local items are read from their uri by FileMetadataTask.
                        FileMetadataTask metadataTask = new FileMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item there is nothing to fetch, so the progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes before the menu is
     * shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        subItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds from setAsSoundWithPermission; only the first
     * result is checked, and an empty result array counts as denied. The pending request is
     * cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, settings are reloaded and the manager's saved status decides the
     * next step: EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            SettingsLoader.reload();

            PlaylistStatus status = Audio532516_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog text, the fetch in progress, the last failed stream, refresh flags and
     * title so onCreate can restore them. The scroll position is saved only while the info dialog
     * is showing, so otherwise the dialog reopens at the top.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless already bound or binding, binds the
     * cache service, and registers the three local receivers. The null checks keep each receiver
     * registered once. The final refresh may run before any connection arrives and then shows the
     * no-track state until the connection callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.bratalia.djtakbrnfbloans.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.bratalia.djtakbrnfbloans.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratalia.djtakbrnfbloans.broadcast.STATE_CHANGED");
            filter.addAction("com.bratalia.djtakbrnfbloans.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bratalia.djtakbrnfbloans.broadcast.POSITION_CHANGED");
            filter.addAction("com.bratalia.djtakbrnfbloans.broadcast.TRACK_CHANGED");
            filter.addAction("com.bratalia.djtakbrnfbloans.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bratalia.djtakbrnfbloans.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bratalia.djtakbrnfbloans.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. The cached title view and
     * seek bar are dropped so the next onStart finds them again, and the refresh animation is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio532516_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int primary) {
        // -1 means no vibrant swatch, so the bar keeps its background; the primary color goes to
        // applyColors, where -1 falls back to theme colors.
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no UI update here.
        }
    }

    /**
     * Ignores every playback broadcast unless the service is playing this screen's playlist.
     * STATE_CHANGED updates buttons, labels and the blink for the new state and then redraws the
     * list; valueOf throws if the state extra is missing or names no PlaybackState.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.bratalia.djtakbrnfbloans.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.STATE");
                    intent.getIntExtra("com.bratalia.djtakbrnfbloans.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button and resets the position, so a new track
                        // starts from "0:00".
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            showStatusText();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            showStatusText();
                            // A stopped player clears the title, unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            showStatusText();
                            break;
                        }
                        // Paused starts the blink of the current time, which Playing, Preparing or
                        // Stopped end through showStatusText.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bratalia.djtakbrnfbloans.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.bratalia.djtakbrnfbloans.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.bratalia.djtakbrnfbloans.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track text; other text is cleared while the
                    // service is stopped and the title shows something other than no-track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTitleText(text);
                }
                else if ("com.bratalia.djtakbrnfbloans.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no UI update here.
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, reconcile it with the service, redraw the list and icons, and hand it to
     * the service when the service had no playlist or the same one. LOADED also saves and
     * refreshes the controls. NOT_LOADED falls back to expansion, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist: true when the service has no playlist or the same one.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio532516_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved after installing, so the loaded playlist with its current modes is
                    // written back through the manager.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed against the old playlist, as in the LOADED branch; no save follows
                // because the expansion was requested with SAVE_AFTER_EXPANDING.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio532516_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.bratalia.djtakbrnfbloans.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status extra names no PlaylistStatus; statuses other
                    // than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with files and playback off the main thread: doInBackground
     * walks the playlist, updates states in the cache service and returns whether any changed, and
     * onPostExecute redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio532516 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = StorageChecker.isCacheRequired();
                boolean downloadsEnabled = StorageChecker.isDownloadAllowed();

                // With a service, the current item is the service's current track when it plays
                // this playlist, and the empty item otherwise.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(current);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A kept entry whose file is missing, or with caching not
                                // required, is marked not downloaded. An unkept entry in
                                // DOWNLOADED becomes kept if its file exists and READY if not;
                                // both count as a change.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.READY);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                // Queued downloads of cacheable local items are cancelled when
                                // downloads are not allowed, and PLAYING or STREAMING marks are
                                // reset to STOPPED on entries that are not the current track of
                                // this playlist.
                                if (!downloadsEnabled && state == CacheItem.State.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isRemote()) {
                                        activity.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone otherwise.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.State.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, because there is no playback
                    // state to mirror.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.READY);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground returns a Boolean, so the cast holds; a cancelled task or a missing
            // list view skips the redraw.
            Boolean refreshNeeded = (Boolean) o;
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
