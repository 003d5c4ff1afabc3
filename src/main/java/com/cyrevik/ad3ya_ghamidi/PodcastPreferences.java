/*
 * Reads the stream mode from the default shared preferences; a static-only holder that cannot be
 * instantiated.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * The stored value must be a StreamMode constant's name, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    static final String KEY_STREAM_MODE = "stream_mode";

    private PodcastPreferences() {
    }

    /** The stored StreamMode name; STREAM when none is stored. */
    public static StreamMode getStreamMode(Context context) {
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_MODE, StreamMode.STREAM.name()));
    }
}
