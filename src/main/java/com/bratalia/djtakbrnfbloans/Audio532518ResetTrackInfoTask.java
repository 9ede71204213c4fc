/*
 * Shows the track info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast. Like the metadata callback, it replaces dialog 3 with dialog 2.
 */
package com.bratalia.djtakbrnfbloans;

final class Audio532518ResetTrackInfoTask implements Runnable {
    final Audio532516 audio;
    final AudioItem item;

    Audio532518ResetTrackInfoTask(final Audio532516 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetTrackInfoRequest();

        // Here updateTrackInfoState runs before the fields are set, whereas the metadata callback
        // calls it after setting them.
        audio.updateTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.initShowTrackInfoFromButton();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
