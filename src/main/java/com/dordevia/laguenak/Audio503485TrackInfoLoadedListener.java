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
    public final void onMetadataLoaded(TrackMetadata imd) {
        audio.removeDialog(3);
        // Reset first, so no field from an earlier track survives.
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (imd != null) {
            audio.trackInfoArtist = imd.artist;
            audio.trackInfoAlbum = imd.album;
            audio.trackInfoYear = imd.year;
        } else {
            // No metadata available
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always empty on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        // The dialog is prepared only after the fields are filled and the flag is set.
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }

}
