/*
 * Runnable for an Audio532516 owner that fills the owner's track info from the AudioItem alone,
 * keeping its title and description and blanking the other fields, then removes dialog 3 and shows
 * dialog 2.
 */
package com.bratalia.djtakbrnfbloans;

final class FallbackTrackRunnable implements Runnable {

	final Audio532516 owner;
	final AudioItem item;

	FallbackTrackRunnable(Audio532516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// Use values we already have in AudioItem
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.updateTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initShowTrackInfoFromButton();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
