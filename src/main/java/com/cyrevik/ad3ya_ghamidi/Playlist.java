/*
 * Holds a playlist's descriptive fields, its tracks and a current index, and moves that index
 * according to the shuffle and repeat modes. There are two ways to get one. PlaylistExpander
 * builds one from track arrays. PlaylistLoader reads a saved JSON file, and the constructor that
 * takes the loader turns that JSON back into a Playlist. PlaylistLoader.write saves toJson() plus
 * a savedAt time. Navigation goes through playOrder(), which is either the stored shuffled
 * permutation or plain index order. currentIndex always names an item index, never a position in
 * that order.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that decide
 * which track comes next.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    /**
     * Counts every construction, including those made through the JSON constructor and through
     * build(); logState prints it.
     */
    private static int builtCount;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadType { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a next or previous request. TRACK_ENDED is the player reaching a track's end,
     * where repeating one track keeps the index.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    String id;
    int version;
    String title;
    String category;
    String description;
    String language;
    String folder;
    String sourceId;
    String className;
    /**
     * Milliseconds since the epoch at which the expander added its tracks; this value is saved to
     * and read from the file.
     */
    long expandedAt;
    LoadType loadType = LoadType.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indices, the play order while shuffling. Null until shuffle().
     */
    List<Integer> shuffledItems;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex ignores invalid indices, so only -1 or
     * an index valid at the time of setting is ever stored.
     */
    private int currentIndex = -1;

    Playlist() {
        builtCount++;
    }

    /**
     * Builds the playlist that the loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        this();
        try {
            JSONObject json = loader.json;
            id = json.optString("id", null);
            version = json.optInt("version");
            title = json.optString("title", null);
            category = json.optString("category", null);
            description = json.optString("description", null);
            // A missing language falls back to the device locale's language code.
            language = json.optString("language", context.getResources().getConfiguration().locale.getLanguage());
            folder = json.optString("folder", null);
            sourceId = json.optString("sourceId", null);
            className = json.optString("className", null);
            expandedAt = json.optLong("expandedAt");
            // valueOf throws IllegalArgumentException for an unknown name; it is caught below and
            // reported as an invalid playlist.
            loadType = LoadType.valueOf(json.optString("loadType", LoadType.AUTOMATIC.name()));
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // items is required, and a file without it fails with JSONException. Each item needs a
            // url; its other fields may be absent and then become null.
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                        o.optString("description", null), o.optString("type", null));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            // Set before the stored index is applied, so an out-of-range stored value keeps the
            // first track. For example, a stored 7 with three items leaves 0, and with no items
            // the index stays -1.
            currentIndex = items.isEmpty() ? -1 : 0;
            setCurrentIndex(json.optInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            // Both kinds of parse failure reach the caller as one IOException type.
            throw new IOException("Invalid playlist: " + e.getMessage(), e);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // file and read back as null through optString's null default.
        json.put("id", id).put("version", version).put("title", title).put("category", category)
                .put("description", description).put("language", language).put("folder", folder)
                .put("sourceId", sourceId).put("className", className).put("expandedAt", expandedAt)
                .put("loadType", loadType.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("type", item.type).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year));
        }
        return json.put("items", array);
    }

    static void logState() {
        Log.d(TAG, "playlists built so far: " + builtCount);
    }

    /**
     * A playlist with remote tracks is expandable: it is built by the playlist manager, kept in a
     * file and expanded again when that file is stale, because what lies outside the app can
     * change. One with bundled tracks only is built at once from the resources.
     */
    static boolean isExpandable(Context context) {
        // Any entry other than AudioItem.TYPE_ASSET gives true at once. An array of only
        // TYPE_ASSET entries, or an empty array, gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio24008_track_types)) {
            if (!AudioItem.TYPE_ASSET.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // Treats a null items list as empty, so the index helpers never throw on it.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        // Checked again here because items may have shrunk since the index was set.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * The cache key of an item is its address.
     */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    private List<Integer> playOrder() {
        // A shuffled order whose size no longer matches the item count, for example after tracks
        // were added, is ignored in favour of plain index order until shuffle() runs again.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == size()) {
            return shuffledItems;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the end it wraps only when repeating all tracks;
     * otherwise it stays and returns false. A track that ended while repeating one track stays
     * current.
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Reports success only when there is a current track to repeat.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return getCurrentIndex() != -1;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so next is 0 and the first track in play order
        // is chosen. Example: with order [2, 0, 1] and current 0, the position is 1, so next is
        // position 2, which is track 1.
        int next = order.indexOf(getCurrentIndex()) + 1;
        // Example: with order [2, 0, 1] and current 1, the track is at the last position and next
        // would be 3. It wraps to track 2 when repeating all tracks; otherwise it returns false
        // and leaves the index unchanged.
        if (next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        // Turns the position in play order back into an item index.
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last only when repeating all
     * tracks.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track this is -2, so it wraps to the last track when repeating all
        // tracks and returns false otherwise.
        int previous = order.indexOf(getCurrentIndex()) - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = order.size() - 1;
        }
        currentIndex = order.get(previous);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        int current = getCurrentIndex();
        if (current != -1) {
            // Integer.valueOf selects remove(Object), so this removes by value, not by position,
            // and the order stays a permutation. Example: [3, 0, 2, 1] with current 2 becomes [2,
            // 3, 0, 1].
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffledItems = order;
    }

    /**
     * Reads a playlist from, and writes one to, the app's private files. The file holds the
     * playlist as JSON together with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED state set from another thread is seen by load's read loop,
         * which checks it after every block.
         */
        volatile LoadState state = LoadState.IDLE;
        long savedTimeMillis;
        JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read as a playlist. A cancel while reading leaves the state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // read runs before the check, so one more block may be read after a cancel; those
                // bytes are dropped because the method returns before parsing.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns without throwing and leaves json unchanged, so the caller
            // must check the state.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // savedAt is required. A file without it fails the same way as malformed JSON and
                // leaves the state FAILED.
                savedTimeMillis = json.getLong("savedAt");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            }
        }

        void write(DataOutputStream dos) throws IOException {
            try {
                // Needs a loader built with a playlist. savedAt is added only to the saved object,
                // and load reads it back into savedTimeMillis.
                JSONObject out = playlist.toJson().put("savedAt", System.currentTimeMillis());
                // Writes raw UTF-8 bytes with no length prefix, which matches load, since load
                // reads the whole file as one JSON text.
                dos.write(out.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the parallel track arrays: file, title, description and type of each
     * track. The part of the key before '/' names the playlist's asset folder.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED, FROM_RESOURCES }

        volatile ExpandState state = ExpandState.PENDING;
        String key;
        int version;
        String title;
        String category;
        String description;
        String language;
        String className;
        LoadType loadType = LoadType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Private, so tracks can enter only through addTracks.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private long expandedAt;

        /**
         * This constructor sets only the language, taken from the device locale; the id/version
         * constructor leaves language null.
         */
        PlaylistExpander(Context context) {
            language = context.getResources().getConfiguration().locale.getLanguage();
        }

        PlaylistExpander(String id, int version) {
            key = id;
            this.version = version;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per entry of the arrays, stopping early when cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending expander moves to RUNNING. A cancelled one stays cancelled and adds
            // nothing, and a finished one appends more tracks without changing its state.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter arrays fall back for their missing entries: the title becomes the file
                // name, the description "" and the type null. For example, two files and one title
                // give the second track its file name as its title.
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i],
                        i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : null));
            }
            // Stamped even when the run was cancelled.
            expandedAt = System.currentTimeMillis();
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.version = version;
            // Example: key "sura/1" gives folder "sura". A key with no '/', or one that starts
            // with '/', gives null.
            playlist.folder = key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : null;
            playlist.title = title;
            playlist.category = category;
            playlist.description = description;
            playlist.language = language;
            playlist.className = className;
            playlist.loadType = loadType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandedAt = expandedAt;
            // The items are copied into the playlist's own list, so later addTracks calls do not
            // reach a playlist already built.
            playlist.items.addAll(items);
            // Set directly because the playlist is new. With shuffle on, shuffle() then keeps
            // track 0 at the front of the order.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
