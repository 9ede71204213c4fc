/*
 * Runnable that removes dialog 3 on owner and shows a long toast, using owner as the Context.
 */
package com.bratalia.djtakbrnfbloans;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio532516 owner;

	TrackInfoErrorRunnable(Audio532516 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
