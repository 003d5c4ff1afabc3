/*
 * Declares only the nested StatusListener, through which changes in an item's cache status are
 * reported, keyed by the item's url.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * Implemented by the services that track the state of a playlist's items.
 */
public interface PlaylistLoader {

    /**
     * Told when the cache status of an item changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
