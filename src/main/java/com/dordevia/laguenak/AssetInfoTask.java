/*
 * Reads an asset's tags: a retriever is opened on the asset's part of its file descriptor,
 * MetadataTask.read pulls the tags, and onPostExecute hands the result, or null on any failure, to
 * the listener.
 */
package com.dordevia.laguenak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset; the descriptor it is given is closed here. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor asset = assets[0]) {
            // Offset and length keep reading inside the asset's slice, since an asset descriptor
            // can point into a larger file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return MetadataTask.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            MetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
