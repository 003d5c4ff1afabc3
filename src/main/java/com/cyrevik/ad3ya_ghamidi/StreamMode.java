/*
 * The two playback choices. PodcastPreferences stores them by constant name, so renaming a
 * constant breaks stored settings.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * How remote recordings are played: streamed from their URL, or downloaded first.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
