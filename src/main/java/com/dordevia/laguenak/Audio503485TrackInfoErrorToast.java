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
        // The progress dialog is removed before the failure toast is shown.
        audio.removeDialog(Audio503485.DIALOG_TRACK_INFO_PROGRESS_ID);
        // LENGTH_LONG gives the user time to read the message.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
