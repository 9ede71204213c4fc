package com.bratalia.djtakbrnfbloans;

/**
 * Hears the changes of an {@link AudioCacheMap} entry's state.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.State state);
}
