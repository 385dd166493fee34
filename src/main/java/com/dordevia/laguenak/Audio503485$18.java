package com.dordevia.laguenak;

/**
 * Shows the track info dialog with only the item's title and description
 * 
 */
final class Audio503485$18 implements Runnable {

    final Audio503485 audio;
    final AudioItem item;

    Audio503485$18(Audio503485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio503485.resetTrackInfo(audio);
        // Here the dialog is prepared before the fields are filled.
        Audio503485.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        // Only the title and description come from the item; every other field is emptied.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio503485.populateTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
