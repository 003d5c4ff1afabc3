/*
 * Reads a bundled recording's tags off the main thread with MediaMetadataRetriever and hands them
 * to the listener once done. The task takes over the descriptor it is given and closes it whether
 * or not the read succeeds.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled recording and closes its descriptor. A recording the retriever
 * cannot read is reported with empty tags.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoTask.Listener listener;

    AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so neither the retriever nor the descriptor
            // outlives the task.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metaData) {
        if (metaData != null) {
            listener.onTrackInfo(metaData.title, metaData.album, metaData.artist, metaData.year);
        } else {
            listener.onTrackInfo("", "", "", "");
        }
    }
}
