/*
 * Application subclass that installs MultiDex, keeps static references to the application context
 * and resources, and turns activity start and stop callbacks into foreground and background
 * events. onCreate sets a static ForegroundListener that forwards to AppLifecycleManager, counts
 * started activities, then runs startup tasks, loads settings and configures the AppRate prompt.
 */
package com.bratalia.djtakbrnfbloans;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

	private static Context appContext;
	private static Resources resources;

	// Number of activities that are currently started
	public int startedActivities = 0;

	/**
	 * Returns null until onCreate assigns appContext.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	static void handleForegroundChange(boolean inForeground) {
		if (inForeground) {
			AppLifecycleManager.onForeground();
		}
		else {
			AppLifecycleManager.onBackground(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Done in attachBaseContext so secondary dex files are available before onCreate runs.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		foregroundListener = new ForegroundListener() {
			@Override
			public void onForegroundChanged(boolean inForeground) {
				handleForegroundChange(inForeground);
			}
		};

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity,
					Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// A count rather than a flag keeps switches between activities quiet: A started
				// (1), B started (2), A stopped (1) fires only the first foreground event.
				startedActivities++;
				if (startedActivities == 1 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(true);
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
				if (startedActivities == 0 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(false);
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});

		// Store resources ref and app context for easy access later
		resources = getResources();
		appContext = getApplicationContext();

		// Runs after the static context is stored, so getAppContext is non-null from here on.
		StartupTasks.run();

		SettingsLoader.load(this);

		// Rate dialog initialisation
		AppRate appRate = AppRate.with(this);
		// The prompt becomes eligible one day after install with no minimum launch count, and
		// comes back two days after the user picks remind later.
		appRate.setInstallDays(1);
		appRate.setLaunchTimes(0);
		appRate.setRemindInterval(2);
		appRate.setMessage(R.string.rate_popup_text);
		// Remember the install date on first launch and count this launch
		appRate.monitor();
	}

	public static interface ForegroundListener {
		public void onForegroundChanged(boolean inForeground);
	}

	public static ForegroundListener foregroundListener;

}
