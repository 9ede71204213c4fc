package com.bratalia.djtakbrnfbloans;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android host that Robolectric leaves out: binding hands over the real
 * services, and started services are run.
 */
final class AppHost {

    static AudioService audioService;
    static AudioCacheService cacheService;

    private AppHost() {
    }

    /** Creates the two bound services; bindService then connects to them. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
    }

    /** Picks a context menu entry: the group is the action, the id the track's position. */
    static void select(Audio532516 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row of the screen's list and gives the titles of its context menu. */
    static List<String> contextMenu(Audio532516 activity, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = ((AlertDialog) menu).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString());
        }
        menu.dismiss();
        return titles;
    }

    /** Hands the screen a playlist, as the playlist manager does when it has loaded one. */
    static void loadPlaylist(Audio532516 activity, Playlist playlist) {
        Audio532516_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent("com.bratalia.djtakbrnfbloans.Audio532516.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every intent passed to startService so far, each by the service it names (a bound
     * service gets it on its live instance), until none is left.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Robolectric records each bindService as a start too; binding is not a command.
            if ("com.bratalia.djtakbrnfbloans.audio.action.START".equals(intent.getAction())
                    || intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue;
            }
            if (audioService != null && name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
            else if (cacheService != null && name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            }
            else {
                try {
                    Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                            .create().startCommand(0, 1).get();
                    if (service instanceof IntentService) {
                        // Its work runs on its own thread: wait for it.
                        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    }
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
