/*
 * Ends a failed track-info fetch: dialog id 3 is removed before a long toast reports the failure.
 */
package com.dordevia.laguenak;

import android.widget.Toast;

final class Audio503354TrackInfoErrorToast implements Runnable {
	final Audio503354 outer;

	Audio503354TrackInfoErrorToast(Audio503354 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
