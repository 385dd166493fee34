package com.dordevia.laguenak;

import android.widget.Toast;

/**
 * Removes the track info fetch dialog and shows an error toast.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio503347 audio;

    TrackInfoErrorToast(Audio503347 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio503347.DIALOG_TRACK_INFO_FETCH);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
