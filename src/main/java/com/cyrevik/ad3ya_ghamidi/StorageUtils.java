/*
 * Reports whether external storage is mounted read-write; a read-only mount or any other state
 * gives false.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.os.Environment;

/**
 * External storage helpers.
 */
public class StorageUtils {

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
