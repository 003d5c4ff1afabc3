/*
 * Background service that finishes a download's bookkeeping for a cache file that may not be
 * loaded. It updates the registered map if there is one and otherwise reads the file. It then
 * saves the file and broadcasts the outcome.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one. SET_DOWNLOADED
 * takes that file's map from memory (or reads the file), marks KEY downloaded at PATH and saves
 * the file. It answers SAVED, CANCELLED (the cache file no longer exists) or ERROR, echoing the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground while it works.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
        final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.AUDIO_CACHE_FILENAME");
        final String url = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.KEY");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "CANCELLED";
        // Without a registered map or an existing file nothing is created, and the request is
        // answered CANCELLED.
        if (map != null || getFileStreamPath(filename).exists()) {
            try {
                if (map == null) {
                    // A map read here is not registered, so it lives only for this request.
                    map = AudioCacheMap.load(this, filename);
                }
                // setPath comes first, so any earlier file of the entry is deleted before the
                // entry is marked downloaded. A map that was just loaded has no status listener,
                // so only a registered map reports the status change.
                map.setPath(url, intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.PATH"));
                map.setDownloaded(url, true);
                map.setStatus(url, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent reply = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, including AUDIO_CACHE_FILENAME, is copied onto the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
