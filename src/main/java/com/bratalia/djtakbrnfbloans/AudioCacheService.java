package com.bratalia.djtakbrnfbloans;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service class for AudioCache
 * <p>By passing actions and extras via Intents to this service's startService(), you control its operation. Most
 * functionality is linked with a file of the audio cache, the name of which is provided via the Intent extra
 * "extra.FILENAME". Other operations expect a URL, provided by the Intent extra "extra.FROM_URI".</p>
 * <p>Actions:
 * <ul>
 *      <li>AudioCache.action.START -- Does nothing</li>
 *      <li>AudioCache.action.LOAD_CACHE -- Loads a map of URLs to local file paths from the cache file
 *      specified by the Intent extra "extra.FILENAME", or from the current cache file if there is no extra</li>
 *      <li>AudioCache.action.SAVE_CACHE -- Saves the current map of URLs to local file paths to the cache file
 *      specified by the Intent extra "extra.FILENAME", or to the current cache file if there is no extra. With the
 *      extra "extra.ONLY_IF_CHANGED" set, it saves only if the map changed since the last save</li>
 *      <li>AudioCache.action.SET_ITEM -- Ignored</li>
 *      <li>AudioCache.action.DOWNLOAD -- Instructs the cache to download a file from the URL provided by the Intent
 *      extra "extra.FROM_URI", saving it to a path based on the cache directory and the URL. The extra
 *      "extra.OVERWRITE" downloads the file even if it is already cached. Extras "extra.AUTOPLAY" and
 *      "extra.AUTOPLAY_INTENT" may optionally instruct the service to send the PendingIntent upon successful
 *      download</li>
 *      <li>AudioCache.action.DELETE -- Deletes a file from the cache, given its URL via the Intent extra "extra.FROM_URI"</li>
 * </ul>
 * </p>
 * <p>To receive back statuses and errors, use the LocalBroadcastManager class:
 * <ol>
 *      <li>Use LocalBroadcastManager.getInstance(*context*) to obtain an instance for the current context (required)</li>
 *      <li>Use registerReceiver(*BroadcastReceiver instance*, *IntentFilter instance*) to register a BroadcastReceiver
 *      with the LocalBroadcastManager instance (required)</li>
 *      <li>Use BroadcastReceiver.onReceive(*context*, *Intent instance*) to receive broadcasts from the cache and perform
 *      any UI/UX updates required (optional)</li>
 *      <li>Use unregisterReceiver(*BroadcastReceiver instance*) to unregister a BroadcastReceiver with the
 *      LocalBroadcastManager (required)</li>
 * </ol>
 * </p>
 * <p>Broadcasts:
 * <ul>
 *      <li>AudioCache.broadcast.LOADED -- Indicates that a cache file has been successfully loaded; it provides the
 *      file name via extra "extra.FILENAME"</li>
 *      <li>AudioCache.broadcast.SAVED -- Indicates that a cache file has been successfully saved; it provides the
 *      file name via extra "extra.FILENAME"</li>
 *      <li>AudioCache.broadcast.CANCELLED -- Indicates that loading or saving a cache file was cancelled</li>
 *      <li>AudioCache.broadcast.ERROR -- Indicates some kind of error; it provides the extra "extra.FILE" and, where
 *      there is a specific message, the extra "extra.ERROR_MESSAGE"</li>
 *      <li>AudioCache.broadcast.ALREADY_IN_CACHE -- Indicates that the relevant URL's file already exists in the local
 *      cache; it provides the URL via extra "extra.FROM_URI" and its local file path via "extra.TO_PATH"</li>
 *      <li>AudioCache.broadcast.DOWNLOADING -- Indicates that a download has started; it provides the URL via extra
 *      "extra.FROM_URI" and its local file path via "extra.TO_PATH"</li>
 *      <li>AudioCache.broadcast.DOWNLOADED -- Indicates that a file has finished downloading; it provides the URL via
 *      extra "extra.FROM_URI" and its local file path via "extra.TO_PATH"</li>
 *      <li>AudioCache.broadcast.DELETED -- Indicates that a cached file has been deleted; it provides the URL via extra
 *      "extra.FROM_URI" and its local file path via "extra.TO_PATH"</li>
 *      <li>AudioCache.broadcast.STATUS_CHANGE -- Indicates that a URL's status in the file map has changed; it provides
 *      the name of the new status via extra "extra.STATUS" and the URL via extra "extra.FILE"</li>
 * </ul></p>
 *
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /// Private members ///

    // AudioCacheMaps by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;
    // The name of the cache file associated with the current AudioCacheMap instance (the full path can be derived)
    private String cacheFileName = "";
    // A pending cache filename request that must wait for a save to complete
    private String pendingFileName = "";
    // Application-private preferences file containing flags for cache files already determined to not exist
    private static final String PREFS_NAME = "AudioCacheService";
    // Flag prefix; append the cache filename to create a unique flag name
    private static final String FLAG_NOTFOUND = "notfound_";
    // Timestamp of the last save of the current cache
    private long lastSaveTime = 0;
    // Timestamp of the start of the running save
    private long saveStartTime = 0;
    // Timestamp of last change to the current cache
    private long lastChangeTime = 0;

    // DeleteListener for the current AudioCacheMap
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener(){
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            // A failed delete is reported as an ERROR broadcast carrying the affected path in its
            // message.
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The current AudioCacheMap instance
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapDeleteListener);

    // StatusListener for the current AudioCacheMap
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.State state) {
            // Every status change counts as a change to the map. It is what saveIfChanged and the
            // ONLY_IF_CHANGED extra compare against lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, state);
            // The optional listener is called after the local broadcast has been sent.
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    private StatusListener listener;

    // LocalBroadcastManager for sending broadcasts to our Activity, Fragments, etc.
    LocalBroadcastManager localBroadcastManager;

    // Receivers for processing broadcasts from other background services that this one uses
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Tracks concurrent downloads; when > 0, displays a persistent foreground notification
    private int activeDownloads;
    // Used to display that notification
    private NotificationManager notificationManager;
    // Notification builder for persistent notification
    private NotificationCompat.Builder notificationBuilder;
    // File names currently being saved or loaded, so that the same task is not started twice
    private String savingFileName, loadingFileName;

    // Pending download URL set
    private Set<String> pendingDownloads;

    // Capacity of a new AudioCacheMap
    static int defaultCapacity() { return 1024; }

    /// Bindable interface methods ///

    /**
     * Interface between AudioCache public methods and the private AudioCacheMap instance.
     *
     * Map data modification methods
     */
    public final void setState(String fromUri, CacheItem.State state) {
        // currentMap is null after onDestroy. From then on, these methods do nothing or return
        // empty defaults.
        if (currentMap != null) {
            currentMap.setState(fromUri, state);
        }
    }

    public final void setJobId(String fromUri, int jobId) {
        if (currentMap != null) {
            currentMap.setJobId(fromUri, jobId);
        }
    }

    public final void setJobIdAndState(String fromUri, int jobId, CacheItem.State state) {
        if (currentMap != null) {
            currentMap.setJobIdAndState(fromUri, jobId, state);
        }
    }

    public final void setDownloaded(String fromUri, boolean override) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, override);
        }
    }

    // Queues a download of fromUri into the current cache, unless it is already pending or (without overwrite)
    // already cached with an existing file
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL that is already pending is accepted again without a second notification or counter
        // increment, so activeDownloads counts each pending URL once.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // overwrite comes from the OVERWRITE extra. When it is set, the already-cached shortcut is
        // skipped and the file is fetched again.
        if (!overwrite) {
            // Check if file exists and is in cache; if so, just broadcast the key and file path
            if (currentMap.isDownloaded(fromUri)) {
                String toPath = currentMap.getFullPath(fromUri);
                // The map flag alone is not trusted. The file must still exist on disk, or the
                // download goes ahead.
                if (new File(toPath).exists()) {
                    currentMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }
        if (!StorageChecker.isWritable()) {
            return false;
        }
        // QUEUED is set before the downloader starts. cancelDownload only sends CANCEL while the
        // state is QUEUED or DOWNLOADING.
        currentMap.setState(fromUri, CacheItem.State.QUEUED);
        // Try to create the download directory if necessary
        new File(currentMap.getDirectory()).mkdirs();
        // Prepare URLs and send to FileDownloader service
        String fileName = currentMap.makeFileName(fromUri);
        currentMap.setFileName(fromUri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", fromUri);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH", currentMap.getFullPath(fromUri));
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY", autoplay);
        // The tag names the cache this download belongs to. FileDownloaderReceiver compares it
        // with cacheFileName when the result arrives, because the current cache may have changed
        // in the meantime.
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.OVERWRITE", false);
        // ACCEPT_HEADER asks for audio. This list names response types to reject, such as an HTML
        // page returned in place of the file.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.bratalia.djtakbrnfbloans.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The notification is posted with empty text. PROGRESS broadcasts later fill in the file
        // name and progress under the same notification id.
        Notification foreground = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(foreground);
        // The URL is added after the request is sent. The DOWNLOADING broadcast adds it again,
        // which a set absorbs.
        addPendingDownload(fromUri);
        return true;
    }

    // Is the key in the current AudioCache?
    public final boolean contains(String fromUri) {
        if (currentMap != null) {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    // Initiates the download of a file from fromUri
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    // Cancels the download of a file from fromUri
    public final void cancelDownload(String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() == 0) {
            return;
        }
        CacheItem.State state = currentMap.getState(fromUri);
        // For any other state, nothing is in flight for this URL and the call does nothing.
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            Intent intent = new Intent("com.bratalia.djtakbrnfbloans.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", fromUri);
            intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            startService(intent);
        }
    }

    // Deletes the cached file of a key on request from the current AudioCache
    public final boolean delete(final String fromUri) {
        // true means the preconditions held. Deleting an existing file happens asynchronously, and
        // its outcome arrives later as a DELETED or ERROR broadcast. true is also returned when
        // the path is empty and nothing is done.
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && StorageChecker.isWritable()
                && currentMap.isDownloaded(fromUri)) {
            final String toPath = currentMap.getFullPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                // The entry is cleared only after the file is really gone, so a
                                // failed delete leaves it marked downloaded.
                                currentMap.setDownloaded(fromUri, false);
                                currentMap.setState(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(new String[]{toPath});
                } else {
                    // The file is already gone. The entry is cleared without sending DELETED.
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Obtains a key's local file name
    public final String getFileName(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFileName(fromUri);
        }
        return "";
    }

    // Obtains a key's CacheItem in the current AudioCache
    public final CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    // Is a key's file downloaded in the current AudioCache?
    public final boolean isDownloaded(String fromUri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(fromUri);
        }
        return false;
    }

    // Obtain a key's full local file path
    public final String getFullPath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFullPath(fromUri);
        }
        return "";
    }

    /**
     * Keeps the service for later clients; returning true makes onRebind() be called for them
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * @param intent    Intent used by calling code to bindService()
     * @return  IBinder instance to be unwrapped by calling code
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returns the directory of the current cache
     *
     * @return  Cache directory, or "" if there is no current cache
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        } else return "";
    }

    /**
     * Service onCreate() lifecycle handler
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one used by getNotificationBuilder(). Low importance keeps downloads silent, and
        // secret visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already builds a map. This replaces it only when it is null or the
        // shared EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {  // try again
            currentMap = new AudioCacheMap(defaultCapacity(), mapDeleteListener);
        }
        // statusListener is declared after currentMap, so it is still null when the field
        // initializer builds currentMap. It can only be attached here, once construction has
        // finished. mapDeleteListener is declared earlier and can be passed to the constructor.
        currentMap.statusListener = statusListener;
        // Register to receive broadcasts from FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratalia.djtakbrnfbloans.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bratalia.djtakbrnfbloans.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bratalia.djtakbrnfbloans.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save counts as in progress for a new service.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bratalia.djtakbrnfbloans.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bratalia.djtakbrnfbloans.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bratalia.djtakbrnfbloans.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers, saves the current cache if it changed and detaches the listeners from the
     * current map
     */
    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered, so this save's SAVED broadcast never reaches
        // this instance and lastSaveTime is not updated. savingFileName was cleared above, so
        // startSaver does not skip the save.
        saveIfChanged();
        if (currentMap != null) {
            // The map can outlive the service in the static cacheMaps registry. Detaching the
            // listeners stops it from calling back into a destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Main entry point for the service - handles the following actions:
     * - AudioCache.action.START - Nothing to do
     * - AudioCache.action.SAVE_CACHE - Saves the current map to a cache file
     * - AudioCache.action.LOAD_CACHE - Loads a map from a cache file
     * - AudioCache.action.SET_ITEM - Ignored
     * - AudioCache.action.DOWNLOAD - Downloads a file from a URL
     * - AudioCache.action.DELETE - Deletes the cached file of a URL
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.bratalia.djtakbrnfbloans.AudioCache.action.START")) {  // Activity is starting
        } else if (action.equals("com.bratalia.djtakbrnfbloans.AudioCache.action.SAVE_CACHE")) {    // Save our cache
            // If intent extra is empty, use current cache filename
            String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
            // When the extra is missing, the current cache name is used. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0) {
                fileName = cacheFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only if the last status change is newer
            // than the last acknowledged save.
            if (!intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.bratalia.djtakbrnfbloans.AudioCache.action.LOAD_CACHE")) {    // Load a cache
            // If intent extra is empty, use current cache filename
            String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
            // When the extra is missing, the current cache name is used. If both are empty,
            // startLoader ignores the request.
            if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0) {
                fileName = cacheFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.bratalia.djtakbrnfbloans.AudioCache.action.SET_ITEM")) {  // Not handled
        } else if (action.equals("com.bratalia.djtakbrnfbloans.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bratalia.djtakbrnfbloans.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI");
            delete(fromUri);
        }
        // The service is not recreated after the system kills it, unless new start commands
        // arrive.
        return Service.START_NOT_STICKY;
    }

    /**
     * Loads another cache file to merge it into the current cache and delete it, unless it was already found
     * missing or is the current cache file
     *
     * @param fileName     Name of the cache file to merge
     */
    public final void mergeCacheFile(final String fileName) {
        // fileName must not be null. Names flagged as not found in the preferences are never
        // loaded again. The result arrives as LOADED with MERGE_AND_DELETE set.
        if (fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (!fileName.equals(cacheFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME", fileName);
                intent.putExtra("com.bratalia.djtakbrnfbloans.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Selects the cache file to use. If another cache file is current, it is saved first; if no cache file is
     * current yet, the current map is merged into the selected one
     *
     * @param fileName
     */
    public final void selectCache(String fileName) {
        // fileName must not be null. Selecting the cache that is already current does nothing.
        if (fileName.length() > 0) {
            if (currentMap == null) {
                selectCacheFile(fileName, false);
            } else {
                if (fileName.equals(cacheFileName)) {
                    return;
                }
                // No cache file is current yet. The entries gathered in the unnamed map are merged
                // into the selected map instead of being dropped.
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    selectCacheFile(fileName, true);
                } else {
                    // The old cache is saved under its own name before the current map and
                    // cacheFileName are replaced.
                    saveCurrentCache();
                    selectCacheFile(fileName, false);
                }
            }
        }
    }

    /// Protected members ///

    /**
     * Returns the AudioCacheMap registered for a cache file name
     *
     * @return  AudioCacheMap instance, or null if there isn't one listed
     */
    public static AudioCacheMap getMap(String fileName) {
        // The registry is static, so maps registered here outlive any single service instance.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Registers an AudioCacheMap for a cache file name, or removes the registration if cache is null
     *
     */
    public static void putMap(String fileName, AudioCacheMap cache) {
        // ConcurrentHashMap rejects null keys and values. For that reason an empty name is
        // ignored, and a null map removes the entry instead of being stored.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Broadcasts that data has been successfully loaded
     *
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that data has been downloaded and cached and provides the file path associated with the URL as a String extra
     *
     * @param fromUri   Remote URL of the downloaded and cached file
     * @param toPath    Path of the downloaded and cached file
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", fromUri);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that data has been deleted and provides the file path associated with the URL as a String extra
     *
     * @param fromUri   Remote URL of the deleted file
     * @param toPath    Path of the deleted file
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", fromUri);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a URL's file is already in the cache
     *
     * @param fromUri   Remote URL of the cached file
     * @param toPath    Path of the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", fromUri);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a status change to all listeners and provides the affected URL as a String extra
     *
     * @param fromUri   Remote URL associated with the state
     * @param state  The new state
     */
    private void broadcastStatusChange(String fromUri, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, so receivers can rebuild it with
        // CacheItem.State.valueOf.
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.STATUS", state.name());
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with no error message
     *
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is an empty string and no ERROR_MESSAGE is sent, so receivers cannot tell
        // which URL failed.
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with a message provided as a String extra
     *
     */
    final void broadcastErrorMessage(String fromUri, String errMessage) {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.ERROR_MESSAGE", errMessage);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// Receiver classes ///

    /**
     * Handles broadcasts from the FileDownloader service
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // IMPORTANT to know whether this broadcast is associated with the currently selected cache
            // Only update the current map and contribute to the notification count if it is
            boolean isCurrentCache = false;
            // This local shadows the field. The field is read through AudioCacheService.this. The
            // extra carries the cache name that download() or cancelDownload() attached to the
            // request.
            final String cacheFileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.cacheFileName)) {
                isCurrentCache = true;
            }
            if ("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated when the broadcast is tagged with the current
                    // cache, or when the URL is already a key of the current map.
                    if (isCurrentCache || AudioCacheService.this.currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH");
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // For the current cache, every finish lowers activeDownloads, even when the
                    // URL is no longer in pendingDownloads. For other caches, it lowers the count
                    // only when the URL is still pending.
                    boolean hasPendingDownload = isCurrentCache;
                    if (isCurrentCache || AudioCacheService.this.currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled in the meantime is
                                    // skipped without reporting anything.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The pending check must happen before the URL is removed from the set
                        // below.
                        hasPendingDownload |= isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it becomes empty. addPendingDownload
                                // recreates it when needed.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (hasPendingDownload) {
                            --activeDownloads;
                            // The counter is clamped at zero. When the last download ends, any
                            // changes are saved and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file. AudioCacheUpdater records it
                    // there, and its SAVED, CANCELLED or ERROR broadcast later settles the pending
                    // entry. This block can run together with the one above when the URL is also a
                    // key of the current map.
                    if (!isCurrentCache) {    // Not the current cache: AudioCacheUpdater records the download in its cache file
                        String toPath = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.bratalia.djtakbrnfbloans.AudioCacheUpdater.action.SET_DOWNLOADED", null, context.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, and the explicit puts
                                // below then override any keys with the same name. Swapping the
                                // order would let the copied extras replace the cache name, key
                                // and path. The copy carries AUTOPLAY and AUTOPLAY_INTENT through
                                // to the updater, whose SAVED broadcast fires the autoplay.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.PATH", toPath);
                            // On Android O and later, a service started this way must call
                            // startForeground soon after it starts, or the system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentMap.contains(fromUri)) {
                        long current = intent.getLongExtra("com.bratalia.djtakbrnfbloans.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bratalia.djtakbrnfbloans.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.TO_PATH");
                        if (fileName != null) {
                            // Only the last path segment is shown. For example,
                            // "/files/cache/a.mp3" becomes "a.mp3". A backslash is tried when
                            // there is no slash.
                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        } else fileName = "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // It uses the same id as the foreground notification, so each update
                        // replaces the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean hasPendingDownload = isCurrentCache;
                    if (isCurrentCache || AudioCacheService.this.currentMap.contains(fromUri)) {
                        AudioCacheService.this.currentMap.setState(fromUri, CacheItem.State.CANCELLED);
                    }
                    hasPendingDownload |= isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // For the current cache, or a URL still pending, the counter is lowered even
                    // when the URL is not a key of the current map.
                    if (hasPendingDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean hasPendingDownload = isCurrentCache;
                    if (isCurrentCache || AudioCacheService.this.currentMap.contains(fromUri)) {
                        AudioCacheService.this.currentMap.setState(fromUri, CacheItem.State.ERROR);
                        String errMessage = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.ERROR_MESSAGE");
                        if (errMessage != null && errMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                    hasPendingDownload |= isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasPendingDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bratalia.djtakbrnfbloans.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
                // Only the save this service started is acknowledged. Results for any other file
                // name are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save counts from when it started, so a status change made while it ran
                    // still makes hasChangedSinceSave true.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bratalia.djtakbrnfbloans.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A load that had to wait for this save starts once the save ends, whatever
                    // its outcome.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current map into the loaded one, make it current and delete its file
                        if (fileName.length() > 0 && !fileName.equals(cacheFileName)) {
                            AudioCacheMap cache = getMap(fileName);
                            if (cache != null) {
                                cache.deleteListener = mapDeleteListener;
                                cache.statusListener = statusListener;
                                // The entries of the current map are merged into the loaded
                                // map, which then becomes current. No entries gathered so far
                                // are lost.
                                if (cache != currentMap && currentMap != null) {
                                    cache.merge(currentMap);
                                }
                                currentMap = cache;
                                // The merged map is registered under the current cache name,
                                // not under the loaded file's name, because that file is
                                // deleted below.
                                putMap(cacheFileName, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are kept.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean isSuccess) {
                                            // Result is ignored
                                        }
                                    }).execute(new String[]{path});
                                }
                                // The flag stops mergeCacheFile from loading this file again after
                                // it has been merged and deleted.
                                setNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // The change time is bumped so that the next saveIfChanged writes
                                // the merged map to the current cache file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(cacheFileName)) {
                        // Any entries added to the current map while the file was loading are
                        // merged into the loaded map. If no map is registered under the name,
                        // selectCacheFile creates one and starts a fresh load.
                        selectCacheFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
                // A missing file requested for merging is flagged, so it is never requested again.
                // Its absence is not reported as an error.
                if (intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME");
                // Errors from merge loads are silent. Only the load this service is waiting for
                // reports an error.
                if (!intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bratalia.djtakbrnfbloans.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bratalia.djtakbrnfbloans.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Autoplay fires before this check, so it runs even for a URL this service no
                    // longer tracks as pending.
                    boolean hasPendingDownload = isPendingDownload(fromUri);
                    if (hasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only a URL this service still tracks as pending lowers the active count.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bratalia.djtakbrnfbloans.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratalia.djtakbrnfbloans.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the current map under the current cache file name and starts saving it there
     *
     */
    private void saveCurrentCache() {
        // The map is registered under its file name before its save starts.
        putMap(cacheFileName, currentMap);
        saveCache(cacheFileName);
    }

    /**
     * Makes the map of the passed file name current, starting to load it if it isn't in memory yet
     *
     */
    private void selectCacheFile(String fileName, boolean mergeWithCurrent) {
        // Cache item hasn't been loaded
        AudioCacheMap cache = getMap(fileName);
        // An unknown name gets a fresh empty map, or keeps the current one when asked to merge. The
        // map becomes current at once and is registered under the name. Its contents arrive when
        // the loader reports LOADED.
        if (cache == null) {
            currentMap = mergeWithCurrent && currentMap != null ? currentMap : new AudioCacheMap(defaultCapacity(), mapDeleteListener);
            currentMap.statusListener = statusListener;
            putMap(fileName, currentMap);
            startLoader(fileName);
        } else {
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = statusListener;
            if (mergeWithCurrent && currentMap != null && cache != currentMap) {
                cache.merge(currentMap);
            }
            currentMap = cache;
        }
        // The name is set in every case. The loader runs asynchronously, so the LOADED check
        // against cacheFileName already sees the new name.
        cacheFileName = fileName;
    }

    /**
     * Just pass the file name and current map
     *
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // A second request for a file that is already saving is dropped. A request for a different
        // name replaces savingFileName, so only the latest save's result is acknowledged.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name sent in the Intent. The Intent itself carries
            // only the file name.
            putMap(fileName, map);
            intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void startLoader(String fileName) {
        // A second request for the name that is already loading is dropped. loadingFileName is
        // cleared only by the loader receiver's outcomes, or when the service is created or
        // destroyed.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bratalia.djtakbrnfbloans.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * The set is created on first use.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Every call raises the count by one. startForeground with the same id replaces the
     * notification already shown.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate() on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current audio cache to the named cache file
     *
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentMap);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(cacheFileName);
        }
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict. Both times start at 0, so a fresh service reports no change.
        return lastChangeTime > lastSaveTime;
    }

    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key is the prefix plus the name. For example, "songs.cache" is stored as
                    // "notfound_songs.cache". apply() writes in the background.
                    editor.putBoolean(FLAG_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                // Names never flagged read as false.
                notFound = prefs.getBoolean(FLAG_NOTFOUND + fileName, false);
            }
        }
        return notFound;
    }

}
