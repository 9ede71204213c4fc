package com.bratalia.djtakbrnfbloans;

/**
 * Callback for track result.
 */
final class Audio532518TrackResultListener implements StreamMetadataTask.Listener {
    final Audio532516 audio;
    final AudioItem item;

    Audio532518TrackResultListener(final Audio532516 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only statuses -1 and -3 keep the uri in lastFailedUri. Every other status is ignored.
        switch (status) {
            case -1:
            case -3:
                audio.lastFailedUri = uri;
                break;
        }
    }

}
