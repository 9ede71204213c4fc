package com.bratalia.djtakbrnfbloans;

/**
 * Receives a track's metadata, or null when there is none.
 */
interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
