/*
 * Stand-in for the remote settings and ads loader. Loading and reloading settings do nothing, and
 * no ad is shown.
 */
package com.bratalia.djtakbrnfbloans;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

public final class SettingsLoader {

	private SettingsLoader() {
	}

	public static void load(Application application) {
	}

	public static void reload() {
	}

	public static void loadAds(Activity activity, LinearLayout adLayout) {
	}
}
