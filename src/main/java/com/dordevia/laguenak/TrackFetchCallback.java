package com.dordevia.laguenak;

/**
 * Passes fetch results for the item given at construction back to the activity.
 */
final class TrackFetchCallback implements StreamInfoTask.FetchListener {
    final Audio503347 audio;
    final AudioItem item;

    TrackFetchCallback(Audio503347 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTaskComplete(TrackInfo trackResult) {
        audio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastBadHtml. Other errors are dropped.
        if (code == -3 || code == -1)
            audio.lastBadHtml = url;
    }
}
