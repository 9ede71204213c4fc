package com.bratalia.djtakbrnfbloans;

import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded metadata of a track file, given by its path, with MediaMetadataRetriever.
 * A file that cannot be read reports no metadata.
 */
final class FileMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    FileMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        return readMetadata(retriever);
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onResult(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
