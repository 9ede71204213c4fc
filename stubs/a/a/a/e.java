/*
 * Stand-in for the rate-prompt library's preference helper (a.a.a.e): the editor of its
 * preferences file and the stored launch count.
 */
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {

	private static final String PREFS = "android_rate_pref_file";

	private e() {
	}

	public static SharedPreferences.Editor a(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
	}

	public static int c(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
	}
}
