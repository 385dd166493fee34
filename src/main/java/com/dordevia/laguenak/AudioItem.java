package com.dordevia.laguenak;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a URL, or for an asset a path relative to the playlist folder;
 * source is the track type named in the screens' *_track_types arrays.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET("asset"), FILE("file"), STREAM("stream"), FEED("feed");

        final String token;

        TrackType(String token) {
            this.token = token;
        }

        /** Unknown or missing names read as a remote file. */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                if (type.token.equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return type;
                }
            }
            return FILE;
        }

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return source == TrackType.FILE;
    }

    /** Network items, whose uri is worth sharing. */
    public boolean isStream() {
        return source == TrackType.FILE || source == TrackType.STREAM;
    }

    /** Null-safe; the same object, or two real items with the same uri. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return a != null;
        }
        return a != null && b != null && a != EMPTY && b != EMPTY
                && a.uri != null && a.uri.length() > 0 && a.uri.equals(b.uri);
    }

    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
