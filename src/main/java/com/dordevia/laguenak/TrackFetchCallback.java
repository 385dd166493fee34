package com.dordevia.laguenak;

/**
 * Passes fetch results for the item given at construction back to the activity.
 */
final class TrackFetchCallback implements StreamInfoTask.FetchListener {
    final Audio503347 audio;
    final AudioItem item;

    TrackFetchCallback(Audio503347 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(TrackInfo trackresult) {
        audio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text in lastBadHtml. Other errors are dropped.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
