/*
 * Reads four tags once, in the constructor, from a MediaMetadataRetriever that must already have a
 * data source, and keeps them as trimmed strings that are never null.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a recording. Absent tags are empty strings; the year comes from the date tag when
 * the year tag is missing (dates start with the year, as in "20080101T000000.000Z").
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        String yearTag = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only a date that begins with four digits is used. "20080101T000000.000Z" gives "2008",
        // while a missing year tag with a date like "n/a" gives an empty year.
        year = yearTag.length() == 0 && date.matches("\\d{4}.*") ? date.substring(0, 4) : yearTag;
    }

    /** True when the recording has none of the four tags. */
    boolean isEmpty() {
        return title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming means a tag made only of spaces counts as absent in isEmpty.
        return value != null ? value.trim() : "";
    }
}
