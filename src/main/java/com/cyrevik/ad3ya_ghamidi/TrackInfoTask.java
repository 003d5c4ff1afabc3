/*
 * Base type for the screen's background track-info lookups, with AsyncTask's progress type fixed
 * to Void; the nested Listener is the callback for a recording's tags.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.os.AsyncTask;

/**
 * A track-info lookup of the screen, held in its pendingTask and cancelled when the progress
 * dialog is cancelled or the screen is destroyed. A cancelled lookup calls none of its callbacks.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives the tags of a recording; absent tags are empty strings. */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }
}
