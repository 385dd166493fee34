/*
 * Runnable that swaps the track info progress dialog for the track info dialog, filled only from
 * the item's title and description; artist, album, year and shoutcast are set to empty strings
 * rather than left holding an earlier track's values.
 */
package com.dordevia.laguenak;

/**
 * Shows the track info dialog with only the item's title and description
 * 
 */
final class Audio503485TrackInfoFallback implements Runnable {

    final Audio503485 audio;
    final AudioItem item;

    Audio503485TrackInfoFallback(Audio503485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio503485.DIALOG_TRACK_INFO_PROGRESS_ID);
        audio.clearTrackInfoRequest();
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        // Set only after updateTrackInfo has taken the new values, just before the dialog is
        // shown.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio503485.DIALOG_TRACK_INFO_ID);
    }

}
