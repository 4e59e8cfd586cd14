/*
 * Record for one playlist entry. url, title, description and source are fixed at construction,
 * while date, artist, album and duration are filled in later. Source decides, through the is*
 * predicates, whether playback opens an asset, a file or the network, and whether the cache deals
 * with the item. Items move between components as Parcelables.
 */
package net.mivorio.dev459376.app639929;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One episode of a playlist. url is the asset path (relative to the playlist folder), local path or
 * remote URL, and the key of every cache entry. duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an item comes from; the lower-case names are the track types of the resource arrays.
     * A FEED entry never becomes an item: expansion replaces it with the feed's REMOTE episodes.
     */
    public enum Source {
        ASSET, FILE, REMOTE, STREAM, FEED;

        boolean isStream() {
            return this == STREAM;
        }

        static Source fromType(String type) {
            // Trims and upper-cases with Locale.US, so " remote " becomes REMOTE in every device
            // language; an unknown type throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Shared item with an ASSET source, returned by empty() so callers get an item rather than
     * null.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, Source.ASSET);

    final String url;
    final String title;
    final String description;
    final Source source;
    /**
     * Mutable metadata, set after construction and carried through the Parcel.
     */
    String date;
    String artist;
    String album;
    int duration;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Remote episodes and live streams: the items the cache and the network deal with. */
    boolean isDownloadable() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    boolean isLocal() {
        return source == Source.ASSET || source == Source.FILE;
    }

    boolean isLocalFile() {
        return source == Source.FILE;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Compares content, so a copy that went through a Parcel matches its original. */
    boolean isSameAs(AudioItem other) {
        // Description, date, artist, album and duration are not compared, so two items that differ
        // only in those count as the same.
        return other != null && source == other.source && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null first item never matches anything, not even another null.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings are read as url, title,
            // description, the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
