/*
 * Describes one playable track and travels between components as a Parcelable. Equality and
 * hashing cover all seven fields, so two items are equal only when uri, texts, type and tags all
 * match. AudioService relies on this to tell whether a paused track is the one requested. The
 * order in writeToParcel and in CREATOR must stay the same.
 */
package com.music.BadshahSongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file, a downloadable link or a live stream. Its strings are
 * never null ("" instead).
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, LINK, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps the track_types values "link" and "stream"; anything else is an asset.
         */
        static Type fromName(String name) {
            // Comparing from the literal turns a null name into ASSET rather than throwing.
            return "link".equals(name) ? LINK : ("stream".equals(name) ? LIVE_STREAM : ASSET);
        }
    }

    /**
     * empty() returns this one shared instance, not a new item each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order: uri, title, description and type name, then album,
            // artist and year; an unknown type name makes valueOf throw.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            // The tags are set after construction because the constructor takes only four values.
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

    public String uri, title, description, album = "", artist = "", year = "";
    public Type type;

    /**
     * Nulls become empty strings and a null type becomes ASSET, so later code can compare fields
     * without null checks.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when the uri is a URL.
     */
    boolean isLink() {
        return type == Type.LINK || type == Type.LIVE_STREAM;
    }

    /**
     * A URL file that is not a live stream can be downloaded.
     */
    boolean isCacheable() {
        return type == Type.LINK;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // a == b covers both being null, while a null a with a non-null b gives false.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * The uri trimmed and without a trailing '/', "" for null.
     */
    static String normalizeUri(String uri) {
        final String trimmed = uri != null ? uri.trim() : "";
        // Only one trailing slash is removed, so x// becomes x/.
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    private Object[] fields() {
        // equals and hashCode both use this array, so a field added here counts in both at once.
        return new Object[]{uri, title, description, type, album, artist, year};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioItem && Arrays.equals(fields(), ((AudioItem) other).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
