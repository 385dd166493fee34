package com.dordevia.laguenak;

/**
 * Listener for the result of fetching a track's info
 * 
 */
final class Audio503485TrackFetchCallback implements StreamInfoTask.FetchListener {

    final Audio503485 audio;
    final AudioItem item;

    Audio503485TrackFetchCallback(Audio503485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(TrackInfo trackResult) {
        // The fetched info is paired with the item that started this fetch.
        audio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Remember the message only for error codes -3 and -1
        if (code == -3 || code == -1) {
            // For other codes lastBadHtml keeps its previous value.
            audio.lastBadHtml = url;
        }
    }

}
