package com.dordevia.laguenak;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that the track info
 * could not be fetched
 * 
 */
final class Audio503485TrackInfoErrorToast implements Runnable {

    final Audio503485 audio;

    Audio503485TrackInfoErrorToast(Audio503485 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        audio.removeDialog(3);
        // LENGTH_LONG gives the user time to read the message.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
