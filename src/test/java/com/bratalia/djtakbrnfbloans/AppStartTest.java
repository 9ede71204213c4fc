/*
 * Checks two effects of the application's start: the rate library's stored counters and the static
 * foreground listener. The first test resets the rate library's singleton and its preferences
 * file, then calls onCreate twice to see the install date kept and the launch count go from 1 to
 * 2. The second test puts a recording listener in the static foregroundListener field, then starts
 * and stops two activities. The @After method clears that field so no listener carries over into
 * later tests.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** AndromoApplication.onCreate, as Robolectric starts the app before each test. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void clearListener() {
        AndromoApplication.foregroundListener = null;
    }

    @Test
    public void theInstallDateIsStoredOnceAndEachLaunchCounts() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, AndromoApplication.getAppContext());
        assertNotNull(AndromoApplication.foregroundListener);
        // The rate library keeps the first application it is given, as a process has one; each
        // test here has another, so this one starts it afresh.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // Clearing the file means the first onCreate below finds no install date and must write
        // one; commit writes before returning, so onCreate reads the cleared state.
        prefs.edit().clear().commit();
        app.onCreate();
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installDate);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void theListenerHearsTheFirstStartAndTheLastStop() {
        final List<Boolean> heard = new ArrayList<>();
        AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean inForeground) {
                heard.add(inForeground);
            }
        };
        // Both activities are started before either stops, so only the change from no started
        // activity to one is heard as true, and from one to none as false.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        // After the first stop one activity is still started, so nothing new is heard yet.
        assertEquals("[true]", heard.toString());
        second.stop();
        assertEquals("[true, false]", heard.toString());
    }
}
