package com.dordevia.laguenak;

/** Tags read from an audio file; any of them may be null. */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
