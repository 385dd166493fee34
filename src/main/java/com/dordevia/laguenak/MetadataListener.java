package com.dordevia.laguenak;

public interface MetadataListener {
    /** Null when the tags could not be read. */
    void onMetadataLoaded(TrackMetadata metadata);
}
