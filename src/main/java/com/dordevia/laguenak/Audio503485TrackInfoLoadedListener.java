/*
 * Metadata callback that closes the progress dialog, fills the track info fields from the item and
 * the loaded metadata, and shows the track info dialog. A null metadata result still shows the
 * dialog, with artist, album and year empty; shoutcast is always empty here.
 */
package com.dordevia.laguenak;

/**
 * Listener that shows the track info dialog once the track metadata
 * has been loaded
 * 
 */
final class Audio503485TrackInfoLoadedListener implements MetadataListener {

    final Audio503485 audio;
    final AudioItem item;

    Audio503485TrackInfoLoadedListener(Audio503485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(Audio503485.DIALOG_TRACK_INFO_PROGRESS_ID);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            // No metadata available
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        // Unlike the fallback, the dialog reset runs after the fields are updated, right before
        // showDialog.
        audio.resetTrackInfoDialog();
        audio.showDialog(Audio503485.DIALOG_TRACK_INFO_ID);
    }

}
