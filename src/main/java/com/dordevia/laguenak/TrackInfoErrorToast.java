package com.dordevia.laguenak;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast. Duration 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio503347 audio;

    TrackInfoErrorToast(Audio503347 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
