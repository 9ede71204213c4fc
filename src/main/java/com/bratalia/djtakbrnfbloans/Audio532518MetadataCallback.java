package com.bratalia.djtakbrnfbloans;

/**
 * Listener for retrieved metadata callbacks.
 */
final class Audio532518MetadataCallback implements MetadataCallback {

    final Audio532518 audio;
    final AudioItem item;

    Audio532518MetadataCallback(final Audio532518 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 is removed before the track info is rebuilt and dialog 2 is shown.
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;

        // Null metadata leaves artist, album and year as empty strings rather than null.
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

        audio.initTrackInfo();

        audio.showingTrackInfo = true;
        audio.freeMemory();

        audio.showDialog(2);
    }
}
