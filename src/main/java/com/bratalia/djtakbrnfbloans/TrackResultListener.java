package com.bratalia.djtakbrnfbloans;

final class TrackResultListener implements StreamMetadataTask.Listener {

	final Audio532516 owner;
	final AudioItem item;

	TrackResultListener(Audio532516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackResult trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String uri, int status) {
		// Only statuses -3 and -1 keep the uri; other statuses are ignored.
		if (status == -3 || status == -1) {
			// Keep the uri of the failed lookup
			owner.lastFailedUri = uri;
		}
	}
}
