package com.bratalia.djtakbrnfbloans;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link IntentService} that reads the cache file named by the extra FILENAME from the app's private files
 * into a new {@link AudioCacheMap} and registers it under that name ({@link AudioCacheService#putMap}). It then
 * broadcasts AudioCacheLoader.broadcast.LOADED, or FILE_NOT_FOUND, or ERROR when the file cannot be read, with
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.bratalia.djtakbrnfbloans.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.bratalia.djtakbrnfbloans.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered before LOADED is sent: the receiver looks it up by name
            AudioCacheService.putMap(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the named file of the app's private files into a new map with the default capacity
     *
     * @throws FileNotFoundException    when there is no such file
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.readJson(bytes.toString("UTF-8"));
        return map;
    }
}
