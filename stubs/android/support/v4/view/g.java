/*
 * Stand-in for the menu-item helper the app calls as android.support.v4.view.g, which the real
 * support library does not hold: b shows an indeterminate progress as the item's action view,
 * a removes it again. A MenuItem gives no Context, so the application's is used.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

	private g() {
	}

	public static void b(MenuItem item) {
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			ProgressBar progress = new ProgressBar(context);
			progress.setIndeterminate(true);
			item.setActionView(progress);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
