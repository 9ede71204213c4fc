package com.bratalia.djtakbrnfbloans;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (a bundled
 * asset of the playlist folder, a file, or a remote file) into the shared Ringtones, Notifications
 * or Alarms folder, adds it to MediaStore with the flag of its type and sets it as
 * RingtoneManager's default of that type. Broadcasts RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.bratalia.djtakbrnfbloans.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String action = PREFIX + "ERROR";
        try {
            Uri uri = addSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the shared folder of its type and returns its MediaStore uri. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        String name = new File(item.uri).getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        InputStream in;
        if (item.isBundledAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        else if (item.isCacheable()) {
            // A remote file is read from its cache file when it is downloaded, else from its URL.
            File cached = new File(AudioCacheMap.EMPTY.getDirectory(),
                    AudioCacheMap.EMPTY.makeFileName(item.uri));
            in = cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
        }
        else {
            in = new FileInputStream(item.uri);
        }
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the shared folders are written through MediaStore.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
            }
            return uri;
        }
        finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}
