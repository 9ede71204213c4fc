/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file with an optional staleness check, expanding the current playlist from four
 * string-array resources, and saving it to a file. Each step records its progress through
 * setStatus, which updates a volatile field and a SharedPreferences entry; the static readStatus
 * helpers read that entry from any ContextWrapper. Outcomes go out as local broadcasts whose
 * extras carry the filename, playlist id or status name. The static currentPlaylist links the
 * steps. A cancel intent is acted on in onStartCommand, before the worker checks the cancel flags.
 */
package com.bratalia.djtakbrnfbloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio532516_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.bratalia.djtakbrnfbloans.PlaylistManager.";

    /**
     * The preference file name is ACTION_PREFIX without its trailing dot. Storing the status there
     * lets it outlive this service instance and be read by other components.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFERENCES_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Holds milliseconds. Zero or a negative value disables the staleness check in loadPlaylist,
     * and a load intent without this extra uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * A new loader or expander is created for each load, save or expand, so onStartCommand and
     * onDestroy on the main thread can cancel the one currently in use.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this and nothing clears it, so it also stops later intents handled
     * by this same instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance: load and expand replace it, expand uses it as
     * its source and save writes it.
     */
    private static Playlist currentPlaylist;

    public Audio532516_PlaylistManager() {
        super("Audio532516_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532516_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from the given file.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        try {
            // The time is taken before opening, so the time spent opening does not count toward
            // the playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            store.open(this, fileName);
            // A cancelled or failed open leaves playlist null and the status unchanged;
            // onHandleIntent checks the cancel flags afterwards.
            if (!store.isCancelled() && !store.isFailed()) {
                long ageMillis = currentTimeMillis - store.masterTimestamp;
                // A playlist is stale when a positive limit is set and the master timestamp lies
                // in the future or further back than the limit. With a one-day limit, a timestamp
                // 25 hours old gives ageMillis 90,000,000 > 86,400,000, so the status becomes
                // STALE and nothing is read.
                boolean stalePlaylist = maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis);
                if (stalePlaylist) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The playlist is read only when fresh, and AudioService is told about it
                    // before any broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise returns the enum constant
     * whose name setStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preference != null) {
            if (preference.contains(PREFERENCES_STATUS)) {
                String statusName = preference.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty filename, skips writing and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            try {
                store.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here means the error status and broadcast below apply only to the
                // failed cases, including an IOException from write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference hold the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCES_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(saveIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preference = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preference != null) {
            SharedPreferences.Editor preferenceEditor = preference.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to its next step.
                preferenceEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status name lets receivers tell which step failed or was cancelled. The
        // filename and id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (store != null) {
                store.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
            // The cancel intent is still passed to the superclass, so it is queued and reaches
            // onHandleIntent, where it does nothing.
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; otherwise any read or write in progress is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isReading() || store.isWriting())) {
                store.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled only while it is expanding or building.
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports the load even before
                // the filename is checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always sets 0,
                // which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel flags turns the outcome into CANCELLED_LOADING, even if
                // a playlist was read.
                if (cancelled || store != null && store.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, for example STALE or
                    // NOT_FOUND, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs a playlist already set by a load, an expand or
                // setCurrentPlaylist. Without one the code falls through to ERROR_EXPANDING with
                // no id.
                Playlist sourcePlaylist = currentPlaylist;
                String broadcastId;
                if (sourcePlaylist != null) {
                    broadcastId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expanding is honoured only when the filename is not empty;
                    // savePlaylist also rejects a null filename.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point skips the expansion and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source id and title and copies the rest of the
                            // source metadata, so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.title = sourcePlaylist.title;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.path = sourcePlaylist.folder;
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.genre = sourcePlaylist.genre;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expand or build takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, broadcastId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save uses the expanded playlist directly, so the status goes from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, broadcastId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and treats a null current playlist or filename as
                // an error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

}
