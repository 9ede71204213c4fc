package com.bratalia.djtakbrnfbloans;

import java.io.File;

/**
 * Tells whether the audio cache can be used: its directory can be written, and while it can, downloaded
 * files are kept and new downloads are allowed.
 */
public class StorageChecker {

    // The cache directory exists, or can be made, and can be written
    public static boolean isWritable() {
        String path = AudioCacheMap.EMPTY.getDirectory();
        if (path.length() == 0) {
            return false;
        }
        File directory = new File(path);
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    public static boolean isCacheRequired() {
        return isWritable();
    }

    public static boolean isDownloadAllowed() {
        return isWritable();
    }
}
