/*
 * Reads tags with MediaMetadataRetriever on the background thread and routes the outcome on the
 * main thread. A local file is read when the source starts with "/" or when AudioCacheMap returns
 * a downloaded path for the URL; otherwise the URL itself is opened. The failed flag set in
 * doInBackground is read in onPostExecute, which tells a recording that could not be opened apart
 * from one that has no tags.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a recording given by a file path or a URL; a URL whose download is in the
 * shared audio cache is read from the downloaded file. The outcome goes to one of three callbacks
 * on the main thread: the tags, no tags, or a recording that could not be opened.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataCallback onTags;
    private final Runnable onNoTags;
    private final Runnable onFailure;
    private boolean failed;

    FileInfoTask(TrackMetadataCallback onTags, Runnable onNoTags, Runnable onFailure) {
        this.onTags = onTags;
        this.onNoTags = onNoTags;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackMetadata doInBackground(String... sources) {
        String source = sources[0];
        String path = localPath(source);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                // Passes an empty header map, so no extra request headers are sent.
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                // The retriever is released in every case, including after a failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file to read for a source: the source itself when it is a path, the downloaded copy of
     * a URL, or null to read the URL.
     */
    private static String localPath(String source) {
        if (source.startsWith("/")) {
            return source;
        }
        return AudioCacheMap.downloadedPath(source);
    }

    @Override
    protected void onPostExecute(TrackMetadata metaData) {
        // Checked first because metaData is null after a failure.
        if (failed) {
            onFailure.run();
        } else if (metaData.isEmpty()) {
            onNoTags.run();
        } else {
            onTags.onTrackMetadata(metaData);
        }
    }
}
