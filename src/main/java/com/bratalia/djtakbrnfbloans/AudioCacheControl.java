package com.bratalia.djtakbrnfbloans;

/**
 * Marks the audio cache's controlling service ({@link AudioCacheService}); its clients use the service itself.
 */
public interface AudioCacheControl {
}
