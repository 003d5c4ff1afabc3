/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from extras named with PREFIX. It then calls copy to register and
 * fill a media store entry, and makes that entry the default for the type. An IOException from
 * opening, registering or copying turns into the ERROR broadcast instead.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a recording the system ringtone, notification sound or alarm: copies it into the public
 * folder of that sound type as a media store entry and sets that entry as the default.
 * Answers with a RINGTONE_SET broadcast (type and uri) or an ERROR broadcast (message).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and result actions are built on this prefix, so senders and receivers must use
     * the same strings.
     */
    private static final String PREFIX = "com.cyrevik.ad3ya_ghamidi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = copy(item, folder, type);
            // Runs only after copy has returned, that is after every byte has been written to the
            // entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra("com.cyrevik.ad3ya_ghamidi.extra.RINGTONE_TYPE", type);
            result.putExtra("com.cyrevik.ad3ya_ghamidi.extra.RINGTONE_URI", uri.toString());
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.cyrevik.ad3ya_ghamidi.extra.ERROR_MESSAGE", e.getMessage());
        }
        // With this category added, a receiver's IntentFilter must list CATEGORY_DEFAULT for the
        // broadcast to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the bundled recording, the file or the downloaded copy of the item into the public
     * folder of the sound type, under the name the item's url ends with, and returns its media
     * store entry. Since Android 10 the media store makes the file; before, it is written here.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // An asset is read relative to folder when one is given; for example, folder "a" and url
        // "b.mp3" open "a/b.mp3". A file item is opened at its url path, and any other item only
        // from its downloaded copy.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (item.isFile()) {
            in = new FileInputStream(item.url);
        } else {
            String path = AudioCacheMap.downloadedPath(item.url);
            // A remote item with no downloaded copy fails here with a localized message, before
            // anything is inserted.
            if (path == null) {
                throw new FileNotFoundException(getString(R.string.sound_not_downloaded));
            }
            in = new FileInputStream(path);
        }
        // Notification and alarm sounds go to their own public directories; any other type,
        // ringtone included, goes to the ringtones directory.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The name is the url's last path segment, so "x/y/song.mp3" gives "song.mp3". Its
        // extension picks the MIME type, which is null when the extension is unknown.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three known types exactly one flag is true; any other type sets all three to
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        File file = null;
        Uri uri;
        // From Android 10 the entry is placed by display name and relative path, and the media
        // store creates the file. Earlier versions store the absolute path in DATA, and the file
        // is written to disk here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        }
        // The input stream is already open, so it is closed by hand here; past this point the
        // try-with-resources closes it.
        if (uri == null) {
            in.close();
            throw new IOException(getString(R.string.sound_not_registered));
        }
        try (InputStream from = in;
                OutputStream to = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int count; (count = from.read(buffer)) > 0; ) {
                to.write(buffer, 0, count);
            }
        }
        return uri;
    }
}
