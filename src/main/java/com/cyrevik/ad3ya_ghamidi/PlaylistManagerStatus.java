/*
 * States a playlist manager passes through while loading, expanding and saving, each with
 * in-progress, finished and failure variants, plus UNKNOWN.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * The playlist manager's state, kept in its preferences under the constant's name.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
