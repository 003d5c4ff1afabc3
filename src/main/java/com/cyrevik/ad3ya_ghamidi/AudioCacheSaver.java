/*
 * Background service that writes one in-memory cache map to its file and reports the result in a
 * local broadcast. It also builds the notification that it and AudioCacheUpdater show while they
 * work.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to the app
 * file of that name. It answers SAVED, CANCELLED (no map is registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground while it works.
        startForeground(R.id.audio_cache_notification, buildNotification(this, R.string.audio_cache_saving));
        final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
        // Only a map already registered in memory can be saved; with none, nothing is written and
        // CANCELLED goes out.
        final AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                // save rewrites the whole file from the map's current entries.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Example: a successful save sends
        // "com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast.SAVED" with FILENAME.
        final Intent reply = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The quiet notification, on AudioCacheService's "audio_cache" channel, that the cache file
     * services show while they run in the foreground.
     */
    static Notification buildNotification(Context context, int textId) {
        // Ongoing and without a timestamp; on Android 8 and later it shows only if the channel id
        // already exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
