package com.bratalia.djtakbrnfbloans;

/**
 * What a stream server's status page tells of a live stream: whether it is on the air, its
 * listener counts, its bitrate and the title now playing.
 */
final class TrackResult {

    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /** The one result that stands for "nothing known"; callers compare it by identity. */
    static TrackResult empty() {
        return EMPTY;
    }
}
