package com.bratalia.djtakbrnfbloans;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote file in the audio cache, whether its
 * download is kept (pinned), the name of its file in the cache directory and its job id.
 */
public class CacheItem {

    // The file is downloaded and kept in the cache
    public boolean pinned;
    public State state = State.READY;
    // Name of the file in the cache directory, "" before one is given
    public String fileName = "";
    public int jobId;

    /**
     * A new item with no file, in the READY state
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
}
