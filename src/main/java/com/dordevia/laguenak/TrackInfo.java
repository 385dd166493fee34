package com.dordevia.laguenak;

/**
 * A stream server's status: the seven fields of a SHOUTcast-style /7.html page. empty() is the
 * one "no information" value and is compared by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
              int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now on the stream; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
