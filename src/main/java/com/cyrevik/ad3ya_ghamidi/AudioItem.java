/*
 * Describes one playable track and the rules built on its address: how its type is guessed,
 * whether it can be downloaded or shared, and when two items count as the same track. It passes
 * between components as a Parcelable.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the playlist's track types: "asset" is a recording
 * bundled under the playlist's asset folder, "file" an absolute path, "url" a remote recording that
 * can be streamed or downloaded, and "live" a live stream.
 */
public class AudioItem implements Parcelable {

    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_URL = "url";
    public static final String TYPE_LIVE = "live";

    private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_ASSET);

    /**
     * How the item's source is delivered.
     */
    public static class StreamInfo {
        final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String type;
    public final StreamInfo streamInfo;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null or empty type is guessed from the address.
        this.type = type != null && type.length() > 0 ? type : guessType(url);
        // Fixed here from the type, so assigning type later leaves isLive as it was.
        streamInfo = new StreamInfo(TYPE_LIVE.equals(this.type));
    }

    private static String guessType(String url) {
        if (url != null && url.contains("://")) {
            return TYPE_URL;
        }
        return url != null && url.startsWith("/") ? TYPE_FILE : TYPE_ASSET;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    public boolean isFile() {
        return TYPE_FILE.equals(type);
    }

    private boolean isRemote() {
        // Only http and https count, so an address typed url because it has "://" but uses another
        // scheme is neither downloadable nor shareable.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Only a remote recording that is not a live stream can be kept in the download cache.
     */
    public boolean isDownloadable() {
        // A live item is never downloadable, even with an http address.
        return isRemote() && !streamInfo.isLive();
    }

    /**
     * A remote address means something to whoever receives it, a bundled asset or a local file
     * does not.
     */
    public boolean isShareable() {
        return isRemote();
    }

    /**
     * Trims the address and drops trailing slashes, so "http://a/b/" and " http://a/b" compare
     * equal.
     */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Addresses are compared without regard to case after normalizing; a null item or a null
        // address never matches, not even another null.
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // album, artist and year are not compared, and hashCode uses only url, which equal items
        // share.
        return ObjectUtils.equals(url, other.url) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && ObjectUtils.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor runs again, so the type and streamInfo are derived exactly as for a
            // new item.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
