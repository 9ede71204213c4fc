/*
 * Fills the track info fields of audio once metadata arrives, then replaces dialog 3 with dialog
 * 2. The title and description always come from the item, and the rest comes from the metadata.
 */
package com.bratalia.djtakbrnfbloans;

/**
 * Listener for retrieved metadata callbacks.
 */
final class Audio532518MetadataCallback implements MetadataListener {

    final Audio532516 audio;
    final AudioItem item;

    Audio532518MetadataCallback(final Audio532516 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.removeDialog(3);

        audio.resetTrackInfoRequest();
        audio.trackInfoTitle = item.title;

        // Null metadata leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is cleared in both cases.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.initShowTrackInfoFromButton();

        audio.showingTrackInfo = true;
        audio.updateTrackInfoState();

        audio.showDialog(2);
    }
}
