package com.bratalia.djtakbrnfbloans;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link IntentService} that writes the {@link AudioCacheMap} registered under the extra FILENAME
 * ({@link AudioCacheService#getMap}) as JSON to that file in the app's private files. It broadcasts
 * AudioCacheSaver.broadcast.SAVED, or ERROR when there is no such map or it cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.bratalia.djtakbrnfbloans.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.bratalia.djtakbrnfbloans.extra.FILENAME";
    // Id of the notification shown while the service runs in the foreground
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so from Android O on
     * they must go to the foreground; the channel is AudioCacheService's.
     */
    static void goForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map as JSON to the named file in the app's private files
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        byte[] json = map.toJson().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json);
        } finally {
            out.close();
        }
    }
}
