package com.bratalia.djtakbrnfbloans;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background lookup of a track's metadata. Audio532516 keeps the running task so that it can
 * cancel it; a cancelled task reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the title, artist, album and year embedded in a track (null where it has none).
     */
    interface Listener {
        void onResult(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, then
     * releases it.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
