/*
 * Runs the app as a launcher would and prints the resulting screen instead of asserting on it. It
 * resolves the launch intent from the package manager, builds that activity with the intent and
 * takes it to resumed. It then reads the action bar title, every row of the PlaylistAdapter, the
 * current track and time labels, and the state of the play and pause buttons and the seek bar. The
 * AppHost calls bracket the build: bindServices comes first and runStartedServices follows setup,
 * so the views are read after both have run.
 */
package com.bratalia.djtakbrnfbloans;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a launcher does, under Robolectric: the MAIN/LAUNCHER activity from the
 * manifest, taken to resumed, then prints what the screen shows. Run it with the README's start
 * command; the test suite leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {

    @Test
    public void start() throws Exception {
        // Resolves the MAIN/LAUNCHER activity that Robolectric loaded from the manifest for this
        // package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppHost.bindServices();
        // Loads the class that the launch intent names; asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, and the launch intent is the
        // one the activity receives.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppHost.runStartedServices();

        System.out.println("Screen: " + launcher.getSimpleName());
        // Assumes an AppCompatActivity with a support action bar.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Track numbers start at 1; each adapter item is read as an AudioItem.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("Track " + (i + 1) + ": " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // The seek bar is reported by its enabled flag, not by its visibility.
        System.out.println("Play button: " + shown(activity.findViewById(R.id.play))
                + ", pause button: " + shown(activity.findViewById(R.id.pause))
                + ", seek bar: " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read "hidden".
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
