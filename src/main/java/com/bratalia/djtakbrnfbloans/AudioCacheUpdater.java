package com.bratalia.djtakbrnfbloans;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that records a finished download in a cache file other than the current one. The
 * action SET_DOWNLOADED marks KEY downloaded, with its file at PATH, in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered one, else the one in that file, else a new one) and saves that map to the
 * file. It broadcasts AudioCacheUpdater.broadcast.SAVED, or ERROR, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.bratalia.djtakbrnfbloans.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.bratalia.djtakbrnfbloans.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.bratalia.djtakbrnfbloans.extra.";
    // Id of the notification shown while the service runs in the foreground
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Reported as ERROR
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
