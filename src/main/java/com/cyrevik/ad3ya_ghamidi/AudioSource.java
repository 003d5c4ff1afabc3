/*
 * Holds a station's reported figures as plain mutable fields, which are zero with an empty title
 * until set; empty() hands back one shared instance, not a fresh one.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * The figures a live station reports: whether it is online, its listeners, bitrate and the song
 * it is playing. The shared empty instance stands for "no figures".
 */
final class AudioSource {
    private static final AudioSource EMPTY = new AudioSource();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /** The song the station is playing, or "" when it names none. */
    String getSummary() {
        return songTitle;
    }

    /**
     * Every call returns the same object, so writing to its fields changes the "no figures" value
     * that all callers see.
     */
    static AudioSource empty() {
        return EMPTY;
    }
}
