package com.bratalia.djtakbrnfbloans;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset from the playlist's folder, a
 * file path, an http URL or a live stream. Clients bind with the START intent to read its state
 * and drive it with startService and the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every
 * change goes out as a local broadcast: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR.
 *
 * A PLAY for a playlist id the service does not hold sends the intent's PLAYLIST_LOAD_INTENT; the
 * playlist manager then hands the loaded playlist over through onPlaylistLoaded and the track
 * plays, unless a client has turned autostart off meanwhile.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.bratalia.djtakbrnfbloans.audio.action.";
    private static final String BROADCAST_PREFIX = "com.bratalia.djtakbrnfbloans.broadcast.";
    private static final String EXTRA_PREFIX = "com.bratalia.djtakbrnfbloans.extra.";

    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /** The service that is running, for the playlist managers' static hand-over. */
    private static volatile AudioService runningService;

    /** The track autostart plays when a pending playlist arrives. */
    public int startIndex;

    private boolean autoStart;
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    /**
     * The track's length in ms, -1 until it is known.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The play position in ms: -1 with no player, 0 while the track is prepared.
     */
    public int getPosition() {
        if (player == null) {
            return -1;
        }
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * The current track's title, or its uri when it has none; "" with no track.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while no track is loaded, or one is being prepared.
     */
    public boolean isLoading() {
        return player == null || state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    /**
     * Called by a playlist manager, on its own thread, when it has read a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOverLater(playlist);
    }

    /**
     * Called by a playlist manager, on its own thread, when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOverLater(playlist);
    }

    private static void handOverLater(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null) {
                    service.handOver(playlist);
                }
            }
        });
    }

    /**
     * Takes the playlist a PLAY intent waited for, and plays the waiting track when autostart is
     * still on. Any other playlist is left to the screens that show it.
     */
    private void handOver(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            if (autoStart) {
                autoStart = false;
                playTrack(startIndex);
            }
        }
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the playlist held here: it is loaded first, and handOver plays the track.
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            }
        }
        else if (playlist != null) {
            if (state == PlaybackState.Paused && (index == -1 || AudioItem.isSameItem(playlist.itemAt(index), currentItem))) {
                resume();
            }
            else {
                playTrack(Math.max(index, 0));
            }
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A pause during preparation holds the track until PLAY resumes it.
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The repeat mode decides: the same track again, the next one, or the end.
                if (playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
                    playTrack(playlist.getCurrentIndex());
                }
                else {
                    stopPlayback();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.unable_to_play_track, getTrackTitle()));
                return true;
            }
        });

        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        setState(PlaybackState.Preparing);
        Intent nowPlaying = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(nowPlaying);

        try {
            if (item.isBundledAsset()) {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                // A downloaded file of the cache plays from its place there.
                File cached = item.isCacheable()
                        ? new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.makeFileName(item.uri)) : null;
                player.setDataSource(cached != null && cached.exists() ? cached.getPath() : item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException e) {
            fail(getString(R.string.unable_to_play_track, getTrackTitle()));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stops, then reports the message; the screen shows it in place of the track title.
     */
    private void fail(String message) {
        stopPlayback();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
