/*
 * Looks up a screen's title by its index in the activity_000_titles string array, and falls back
 * to the app name.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.content.Context;

/**
 * The titles of the app's screens, parallel to the activity_000_classes array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The title of the screen at index, or the app's name when index is -1 or out of range. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // With three titles, index 2 gives the third title, while 3 or -1 gives app_name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
