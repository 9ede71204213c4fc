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
	public void onError(String response, final int responseCode) {
		// Only codes -3 and -1 keep the response; other error codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			// Keep the response of the failed lookup
			owner.lastBadHtml = response;
		}
	}
}
