/*
 * Stand-in for the rate-prompt library's settings object (a.a.a.a_2): one instance per process
 * holding the application context and the values the application sets. It shows no dialog;
 * nothing calls one.
 */
package a.a.a;

import android.content.Context;

public final class a_2 {

	private static a_2 instance;

	public final Context a_5;
	public int c;
	public int d;
	public int e_3;
	public final Texts b_3 = new Texts();

	public static final class Texts {
		public int g_3;
	}

	private a_2(Context context) {
		a_5 = context.getApplicationContext();
	}

	public static synchronized a_2 a(Context context) {
		// A new application (a new process, or a new test under Robolectric) gets its own.
		if (instance == null || instance.a_5 != context.getApplicationContext()) {
			instance = new a_2(context);
		}
		return instance;
	}
}
