package com.dordevia.laguenak;

/**
 * Fills the track info fields and shows dialog 2. A null result gives blank artist, album and
 * year.
 */
final class TrackInfoLoadedListener implements MetadataListener {
    final Audio503347 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio503347 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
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
        audio.showDialog(2);
    }
}
