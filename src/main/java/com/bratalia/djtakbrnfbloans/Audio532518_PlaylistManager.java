/*
 * Background service that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent sends each action to
 * loadPlaylist, to the expand branch or to savePlaylist. Every step records its progress through
 * setStatus, which keeps the status both in a field and in private shared preferences, so static
 * helpers can query it without a service reference. The last loaded or expanded playlist lives in
 * a static field shared by every instance. A cancel request is caught in onStartCommand, before it
 * is queued, so it can flag the running loader or expander while another intent is still being
 * handled.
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

public class Audio532518_PlaylistManager extends IntentService {

	/**
	 * Prefix for every action and broadcast name below; the EXTRA_ names use a different prefix
	 * that lacks the Audio532518 segment.
	 */
	public static String getActionPrefix() {
		return "com.bratalia.djtakbrnfbloans.Audio532518.PlaylistManager.";
	}
	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	
	public static final String EXTRA_STATUS = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays read in the expand branch; an absent extra yields 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bratalia.djtakbrnfbloans.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	
	private static final String SHARED_PREFS_NAME = "com.bratalia.djtakbrnfbloans.Audio532518.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirror of the last status written; the broadcast helpers copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both touch these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; it is set by the load and expand broadcast
	 * helpers and by setCurrentPlaylist, and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, so after a cancel every later request handled by this instance sees
	 * it.
	 */
	private volatile boolean cancelled;

	public Audio532518_PlaylistManager() {
		super("Audio532518_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, so a value left by an earlier instance still counts
	 * until a new status overwrites it.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN; a stored string that names no PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled on arrival instead of in onHandleIntent, which would only reach it
			// after the current job finished; the intent is still queued by super and is then
			// ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio532518_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);  // 0 turns off the age check, so the file is loaded whatever its age
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always puts 0,
				// which skips the age check.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// With a null filename the error broadcast carries no filename extra; an empty
				// string is still sent.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading returns, so a cancel that arrived during open or read
					// wins over any result.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries
						// whichever status loadPlaylist set.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the shared current playlist, and its id is kept so
				// that later error broadcasts can name it.
				Playlist inputPlaylist = Audio532518_PlaylistManager.getCurrentPlaylist();
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = inputPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources;
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else if ((resources = getResources()) != null) {
						// The expander copies the input playlist's metadata; the four arrays are
						// passed to expand side by side, and build returns the new playlist.
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = inputPlaylist.description;
						expander.artwork = inputPlaylist.artwork;
						expander.path = inputPlaylist.folder;
						expander.author = inputPlaylist.author;					
						expander.genre = inputPlaylist.genre;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}				
					// Cancellation of the expander takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the input playlist before the expanded one is
						// broadcast and becomes current.
						AudioService.onPlaylistExpanded(inputPlaylist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpansion) savePlaylist(playlist, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, so the status is right even when it is
				// reached from the expand branch.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left running so the write is not cut short; a loader that is
		// reading or writing for other requests is cancelled, as is an expander that is still
		// working.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isReading() || loader.isWriting())
		) loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null &&
			(expander.isExpanding() || expander.isBuilding())
		) expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * The field feeds the broadcasts, while the preferences answer the static status queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS, newStatus);
	}

	private void writeStatus(String property, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(property, status.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Null arguments are left out of the intent; receivers tell failures apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so that receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Opens the file to learn its master timestamp, then reads it only if it is young enough.
	 * Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before start, the age exceeds
	 * the limit, so the status is STALE and null is returned. A timestamp later than start gives a
	 * negative age and is also stale unless maxAge is 0 or less. If the loader is cancelled or
	 * fails without throwing, null is returned and the status stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		try {
			long startTime = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long lastMasterAge = startTime - loader.masterTimestamp;
				if (maxAgeMilliSecs <= 0 ||
					lastMasterAge >= 0 &&
					lastMasterAge <= maxAgeMilliSecs
				) {
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			return pl;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(errorStatus);
		return pl;
	}
		
	/**
	 * A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING with an
	 * error broadcast; only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that a cancel or onDestroy can see this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

}
