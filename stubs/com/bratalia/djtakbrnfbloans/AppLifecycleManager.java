/*
 * Stand-in for the analytics and ads lifecycle reporter: foreground and background changes are
 * not sent anywhere.
 */
package com.bratalia.djtakbrnfbloans;

import android.content.Context;

public final class AppLifecycleManager {

	private AppLifecycleManager() {
	}

	public static void onForeground() {
	}

	public static void onBackground(Context context) {
	}
}
