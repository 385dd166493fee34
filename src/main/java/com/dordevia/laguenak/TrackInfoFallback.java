/*
 * Runnable that replaces the track info fetch dialog with the track info dialog, filling it only
 * from the item's title and description and leaving artist, album, year and stream fields blank.
 */
package com.dordevia.laguenak;

final class TrackInfoFallback implements Runnable {
    final Audio503347 audio;
    final AudioItem item;

    TrackInfoFallback(Audio503347 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio503347.DIALOG_TRACK_INFO_FETCH);
        audio.clearTrackInfoRequest();
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is set and before the dialog is shown.
        audio.updateTrackInfo();
        audio.trackInfoShowing = true;
        audio.showDialog(Audio503347.DIALOG_TRACK_INFO);
    }
}
