package com.dordevia.laguenak;

/**
 * Fills the track info fields and shows the track info dialog. A null result gives blank
 * artist, album and year.
 */
final class TrackInfoLoadedListener implements MetadataListener {
    final Audio503347 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio503347 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The fetch dialog is removed before the track info dialog is shown.
        audio.removeDialog(Audio503347.DIALOG_TRACK_INFO_FETCH);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        // All fields are set before showDialog, so the dialog opens with the new values.
        audio.trackInfoShowing = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(Audio503347.DIALOG_TRACK_INFO);
    }
}
