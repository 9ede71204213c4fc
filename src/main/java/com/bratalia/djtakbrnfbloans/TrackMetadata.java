package com.bratalia.djtakbrnfbloans;

/**
 * A track's artist, album and year, as handed to a MetadataListener.
 */
final class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
