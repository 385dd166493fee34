package com.dordevia.laguenak;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the artist, album and year tags of a remote audio file. */
public class MetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    public MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** A retriever that never opened its source may fail to release; there is nothing to free then. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
