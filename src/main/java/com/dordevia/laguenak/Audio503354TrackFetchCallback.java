/*
 * Receives one StreamInfoTask fetch for a given playlist item: on success the info is paired with
 * that item through Audio503354.showTrackInfo.
 */
package com.dordevia.laguenak;

final class Audio503354TrackFetchCallback implements StreamInfoTask.FetchListener {
	final Audio503354 outer;
	final AudioItem item;

	Audio503354TrackFetchCallback(Audio503354 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(TrackInfo trackResult) {
		outer.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url. Other error codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = url;
		}
	}

}
