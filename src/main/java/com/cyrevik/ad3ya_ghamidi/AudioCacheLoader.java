/*
 * Background service that reads one saved cache file into memory and registers it with
 * AudioCacheService. It then reports the outcome in a local broadcast whose action ends in the
 * result word.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map and registers it under that name
 * (AudioCacheService.registerCacheMap). It answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME");
        String result;
        try {
            // The map is registered only when the whole file was read; on any failure nothing is
            // registered.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Covers read failures, including an unknown file version or an unknown status name.
            result = "ERROR";
        }
        final Intent reply = new Intent("com.cyrevik.ad3ya_ghamidi.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyrevik.ad3ya_ghamidi.extra.FILENAME", filename);
        reply.putExtra("com.cyrevik.ad3ya_ghamidi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyrevik.ad3ya_ghamidi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
