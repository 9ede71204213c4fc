/*
 * MetadataListener that removes dialog 3, resets the owner's request, takes title and description
 * from the AudioItem and artist, album and year from the metadata, then marks track info as
 * showing and opens dialog 2.
 */
package com.bratalia.djtakbrnfbloans;

final class TrackMetadataListener implements MetadataListener {

	final Audio532516 owner;
	final AudioItem item;

	TrackMetadataListener(Audio532516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initShowTrackInfoFromButton();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoState();
		owner.showDialog(2);
	}
}
