/*
 * Describes one cached audio download as a plain mutable record: a keep flag, a file path, a
 * status from NONE through ERROR, and a progress figure.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * One audio cache entry: whether the downloaded file is kept, where it is, its status and the
 * playback progress stored for it.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean keep;
    public String filePath = "";
    public Status status = Status.NONE;
    public int progress;

    /**
     * A new entry with nothing cached, for urls the cache does not know.
     */
    public static CacheItem empty() {
        // Returns a fresh object on each call, so a caller can fill it in without touching any
        // other entry.
        return new CacheItem();
    }
}
