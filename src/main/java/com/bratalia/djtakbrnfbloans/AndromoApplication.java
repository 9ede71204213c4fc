package com.bratalia.djtakbrnfbloans;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

	private static Context appContext;
	private static Resources resources;

	// Number of activities that are currently started
	public int startedActivities = 0;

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
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load once the app starts.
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
				startedActivities++;
				// Only the step from zero to one started activity reports foreground; later starts
				// while one is visible fire nothing.
				if (startedActivities == 1 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(true);
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
				// Only the drop back to zero reports background; stopping one of two started
				// activities keeps the app in foreground.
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
		// getAppContext returns null until this line has run.
		appContext = getApplicationContext();

		StartupTasks.run();

		SettingsLoader.load(this);

		// Rate dialog initialisation
		a.a.a.a_2 mRator = a.a.a.a_2.a(this);
		mRator.c = 1;
		mRator.d = 0;
		mRator.e_3 = 2;
		mRator.b_3.g_3 = R.string.rate_popup_text;
		// Remember the install date on first launch
		if (mRator.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
			SharedPreferences.Editor editor = a.a.a.e.a(mRator.a_5);
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}
		// Count this launch
		Context rateContext = mRator.a_5;
		// The stored value is read and one is added, then written back with apply(), which saves
		// asynchronously.
		int launchTimes = a.a.a.e.c(mRator.a_5) + 1;
		SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
		editor.putInt("android_rate_launch_times", launchTimes);
		editor.apply();
	}

	public static interface ForegroundListener {
		public void onForegroundChanged(boolean inForeground);
	}

	/**
	 * While null, foreground and background changes are not reported.
	 */
	public static ForegroundListener foregroundListener;

}
