/*
 * Single-method callback for a recording's tags; TrackTagsDisplay, one implementation, also
 * accepts null.
 */
package com.cyrevik.ad3ya_ghamidi;

/** Receives the tags that FileInfoTask read from a recording. */
interface TrackMetadataCallback {
    void onTrackMetadata(TrackMetadata metaData);
}
