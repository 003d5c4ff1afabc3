/*
 * Keeps the download state, file path and playback position of each audio url, and reads and
 * writes them as a versioned binary file. Services load a map with load, register it with
 * AudioCacheService, change it through setStatus, setPath, setDownloaded and setProgress, and
 * persist it with save; merge combines two maps. statusListener and deleteListener hear of status
 * changes and of old files removed by setPath.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by url. The map is used from the main thread and from background
 * tasks, so every access goes through the synchronized item map. Its file form (write/read) is
 * shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    /**
     * A shared map with no entries. It is never modified.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * read rejects any other version, so a change to the fields that write writes needs a new
     * number.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Told of the outcome of deletes the map starts itself: the file of an entry whose path was
     * replaced.
     */
    public interface DeleteListener {
        void onDeleteFinished(String from, String to, boolean result);
    }

    PlaylistLoader.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Insertion order is kept, so a file lists entries in the order they were first added. Single
     * calls are atomic, but iteration and check-then-put need the lock on items, which is why
     * write, merge, obtain and isPathUsed hold it.
     */
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the url, or a new empty item when there is none.
     */
    public CacheItem getItem(String url) {
        final CacheItem item = items.get(url);
        // The fallback item is not added to the map, so changing it leaves the map as it was.
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String url) {
        return items.containsKey(url);
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Creates the entry when missing. The status listener hears only of real changes.
     */
    public void setStatus(String url, CacheItem.Status status) {
        final CacheItem item = obtain(url);
        if (item.status != status) {
            item.status = status;
            // Read into a local once, so a listener cleared by another thread between the check
            // and the call cannot cause a NullPointerException.
            final PlaylistLoader.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    }

    /**
     * Sets the keep flag: the file is downloaded and stays in the cache.
     */
    public void setDownloaded(String url, boolean keep) {
        obtain(url).keep = keep;
    }

    /**
     * True when the entry is kept and has a file path.
     */
    public boolean isCached(String url) {
        final CacheItem item = items.get(url);
        return item != null && item.keep && item.filePath.length() > 0;
    }

    /**
     * The entry's file path, empty when there is none.
     */
    public String getPath(String url) {
        return getItem(url).filePath;
    }

    /**
     * Points the entry at a new file. A file the entry had at another path is deleted, and the
     * outcome goes to the delete listener.
     */
    public void setPath(final String url, String path) {
        final CacheItem item = obtain(url);
        final String old = item.filePath;
        item.filePath = path;
        // Example: changing "/x/a.mp3" to "/x/a-1.mp3" deletes a.mp3, while setting the same path
        // again, or a first path, deletes nothing.
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            // The delete runs as a task and reports later, with the url and the old path.
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onFinished(boolean result) {
                    final DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteFinished(url, old, result);
                }
            }).execute(old);
        }
    }

    /**
     * Stores the playback position of an existing entry.
     */
    public void setProgress(String url, int progress) {
        // Unlike the setters above, it does not create a missing entry.
        final CacheItem item = items.get(url);
        if (item != null)
            item.progress = progress;
    }

    /**
     * The cache directory: "audio_cache" in the app's external files directory, or in its
     * internal files directory when external storage is not mounted.
     */
    public String getDirectory() {
        final File root = StorageUtils.isAvailable()
                ? new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyrevik.ad3ya_ghamidi/files")
                : new File(Environment.getDataDirectory(), "data/com.cyrevik.ad3ya_ghamidi/files");
        return new File(root, "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the url's last segment, with "-1", "-2"... before
     * the extension when a file or another entry already has that name.
     */
    public String generatePath(String url) {
        String name = url;
        // Query and fragment are cut first, so a '?' or '#' never ends up in the name.
        for (char c : new char[]{'?', '#'}) {
            final int pos = name.indexOf(c);
            if (pos >= 0)
                name = name.substring(0, pos);
        }
        // Keeps the text after the last '/' and replaces every character outside letters, digits,
        // '.', '_' and '-' with '_'.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = "audio";
        final int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".mp3" has base ".mp3" and no extension.
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String ext = dot > 0 ? name.substring(dot) : "";
        final String dir = getDirectory();
        String path = new File(dir, name).getAbsolutePath();
        for (int n = 1; new File(path).exists() || isPathUsed(path); n++)
            path = new File(dir, base + "-" + n + ext).getAbsolutePath();
        return path;
    }

    /**
     * Adds the entries of other that this map lacks. For a url in both, the other entry replaces
     * this one only when it is downloaded or kept and this one is neither.
     */
    public void merge(AudioCacheMap other) {
        // Iterating a synchronized map needs its lock held, so other's lock is taken here, while
        // each put locks this map on its own.
        synchronized (other.items) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // Example: if this map has the url with keep false and a status other than
                // DOWNLOADED, and other has it with keep true, other's entry replaces it. The
                // CacheItem object goes in as it is, so both maps then hold the same item.
                if (mine == null || (!isDownloaded(mine) && isDownloaded(entry.getValue())))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the version, the entry count, then url, keep, path, status name and progress of
     * each entry.
     */
    private void write(DataOutputStream out) throws IOException {
        // The lock spans both the count and the loop, so the count written matches the entries
        // that follow.
        synchronized (items) {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.keep);
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        out.flush();
    }

    /**
     * Reads what write wrote into this map.
     */
    private void read(DataInputStream in) throws IOException {
        final int version = in.readInt();
        if (version != FILE_VERSION)
            throw new IOException("Unknown audio cache file version " + version);
        // Fields are read in exactly the order write wrote them; a count of 0 or less reads no
        // entries.
        for (int n = in.readInt(); n > 0; n--) {
            final String url = in.readUTF();
            final CacheItem item = new CacheItem();
            item.keep = in.readBoolean();
            item.filePath = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name fails the whole read, which the loader reports as ERROR.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            items.put(url, item);
        }
    }

    /**
     * The file of url's download in the screen's shared cache file, or null when it is not
     * downloaded or its file is gone.
     */
    static String downloadedPath(String url) {
        // "audio_cache.dat" is the same name AudioService uses as CACHE_FILENAME, and only a map
        // registered under that name is checked.
        final AudioCacheMap map = AudioCacheService.findCacheMap("audio_cache.dat");
        if (map != null && map.isCached(url) && new File(map.getPath(url)).exists())
            return map.getPath(url);
        return null;
    }

    /**
     * Reads the app file filename into a new map. FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The new map has no delete listener. The stream is closed even when read throws, and in
        // that case the map is dropped.
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes this map to the app file filename.
     */
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    private CacheItem obtain(String url) {
        // The lock makes the get-then-put atomic, so two threads asking for a new url share one
        // item.
        synchronized (items) {
            CacheItem item = items.get(url);
            if (item == null) {
                item = new CacheItem();
                items.put(url, item);
            }
            return item;
        }
    }

    private boolean isPathUsed(String path) {
        synchronized (items) {
            for (CacheItem item : items.values()) {
                if (path.equals(item.filePath))
                    return true;
            }
        }
        return false;
    }

    private static boolean isDownloaded(CacheItem item) {
        // Either flag counts, so merge treats a kept entry as downloaded even when its status says
        // otherwise.
        return item.keep || item.status == CacheItem.Status.DOWNLOADED;
    }
}
