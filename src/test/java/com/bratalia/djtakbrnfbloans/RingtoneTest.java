/*
 * Drives the ringtone, notification and alarm menu actions of Audio532516 and checks what reaches
 * the media store and the system default sounds. start mounts storage, grants the storage write
 * permission and records the action of every local broadcast that SetRingtoneService sends.
 * runRingtoneService then takes the service start that the activity queued and runs it on the test
 * thread. The tests cover each sound type for bundled tracks, a file fetched from a local HTTP
 * server, the path through write-settings and then storage permission, and the cases the activity
 * refuses with a toast or the service answers with ERROR.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set a track as ringtone, notification or alarm sound from Audio532516's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The service's actions and extras are this prefix followed by a short name, such as
     * RINGTONE_SET or RINGTONE_TYPE.
     */
    private static final String PREFIX = "com.bratalia.djtakbrnfbloans.SetRingtoneService.";

    private Audio532516 activity;
    /**
     * Holds the action of each local broadcast in the order received; the tests index it by the
     * attempt that should have sent it.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void start() {
        AppHost.bindServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Audio532516.class).setup().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach this receiver only once the main looper runs, which
        // runRingtoneService arranges.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** The SetRingtoneService intent the activity started, run as the service runs it; null if none. */
    private Intent runRingtoneService() {
        Intent intent;
        // Drains the queue of started services, skipping other components, and stops at the first
        // start of SetRingtoneService.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                // onHandleIntent runs synchronously here, so the copy and the settings change are
                // done before it returns; idling the main looper then delivers the broadcasts it
                // sent.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();
                return intent;
            }
        }
        return null;
    }

    @Test
    public void eachTypeBecomesTheDefaultSound() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        for (int i = 0; i < 3; i++) {
            // Group i + 1 picks the action (1 ringtone, 2 notification, 3 alarm) and i the track
            // position, so each sound type uses a different bundled track.
            AppHost.select(activity, i + 1, i);
            runRingtoneService();

            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            Cursor row = activity.getContentResolver().query(uri, null, null, null, null);
            assertTrue(row.moveToFirst());
            // The default uri points at a media store row in the folder for its type, and the
            // length check shows that its file holds as many bytes as the asset.
            assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            AssetFileDescriptor track = activity.getAssets().openFd("Audio532516/playlist_0/track_" + (i + 1) + ".wav");
            assertEquals(track.getLength(), copy.length());
            track.close();
            for (int f = 0; f < 3; f++) {
                // Only the flag that matches the type is 1.
                assertEquals(f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
            row.close();
        }
    }

    @Test
    public void aRemoteFileBecomesTheAlarmSound() throws Exception {
        // The server answers 3000 zero bytes for any path.
        final byte[] audio = new byte[3000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, audio.length);
                exchange.getResponseBody().write(audio);
                exchange.close();
            }
        });
        server.start();
        try {
            // The track is loaded as a file item, not a stream, so the service downloads it.
            TrackInfoTest.loadPlaylist(activity, new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3" },
                    new String[] { "file" });
            AppHost.select(activity, 3, 0);
            runRingtoneService();
        }
        finally {
            // The server can stop here because runRingtoneService has already run the download on
            // this thread.
            server.stop(0);
        }
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        Cursor row = activity.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(audio.length, new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length());
        row.close();
    }

    @Test
    public void writeSettingsThenStoragePermissionLeadToTheService() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored and storage denied, both permission steps must be passed
        // before the service starts.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Choosing notification on track 0 first shows a dialog, whose positive button opens the
        // system write-settings screen for a result.
        AppHost.select(activity, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the op now allowed makes the activity ask for storage
        // with request code 2, and no service starts yet.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(runRingtoneService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant resumes the request and starts the service with the notification type in
        // RINGTONE_TYPE.
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, runRingtoneService().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusalsAndAnUnreadableFile() {
        // Port 9 on loopback and a path that does not exist give one stream item and one
        // unreadable file item.
        TrackInfoTest.loadPlaylist(activity, new String[] { "http://127.0.0.1:9/live", "/no/such/track.mp3" },
                new String[] { "stream", "file" });

        // The activity refuses a live stream with a toast naming the sound, and no service starts.
        AppHost.select(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(runRingtoneService());

        // An alarm from the missing file does start the service, which sends ERROR and leaves no
        // default alarm; it is the first broadcast because the earlier attempt started no service.
        AppHost.select(activity, 3, 1);
        runRingtoneService();
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // With no phone radio the ringtone action is refused before any service starts.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        AppHost.select(activity, 1, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(runRingtoneService());

        // Unmounted external storage makes the activity refuse the alarm with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppHost.select(activity, 3, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(runRingtoneService());
    }
}
