package com.bratalia.djtakbrnfbloans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (a bundled asset, a file or a live stream), its
 * uri, title and description, and the metadata found for it. Parcelable, so it can go in saved
 * state and intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from.
     */
    public enum Source {
        ASSET, FILE, STREAM;

        /**
         * True for a live stream, which has no end and cannot be downloaded.
         */
        boolean isRemote() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    static {
        EMPTY.artist = "";
        EMPTY.album = "";
        EMPTY.year = "";
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isStream() {
        return source == Source.STREAM;
    }

    /**
     * A file bundled in the app's assets, under the playlist's folder.
     */
    boolean isBundledAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote file that may be downloaded into the cache.
     */
    boolean isCacheable() {
        return source == Source.FILE && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean matches(AudioItem other) {
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String sourceName = in.readString();
            item.source = sourceName == null ? null : Source.valueOf(sourceName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
