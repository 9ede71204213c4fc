/*
 * Reads a bundled asset track's metadata: doInBackground points a MediaMetadataRetriever at the
 * asset's bytes, takes the values with readMetadata, and closes the descriptor. onPostExecute then
 * hands four values to the listener. A failed setDataSource is only printed, so readMetadata still
 * runs.
 */
package com.bratalia.djtakbrnfbloans;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of a bundled asset track with MediaMetadataRetriever, then closes
 * the asset's descriptor. An asset that cannot be read reports no metadata.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor passed in is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to the asset's bytes within the descriptor's
            // file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        String[] metadata = readMetadata(retriever);
        try {
            // Closed after reading, whether or not setDataSource succeeded.
            descriptor.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        // Relies on the array from readMetadata having at least four entries.
        listener.onResult(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
