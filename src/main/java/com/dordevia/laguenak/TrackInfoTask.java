package com.dordevia.laguenak;

import android.os.AsyncTask;

/**
 * Common base of the track-info fetches. Results arrive in onPostExecute, which AsyncTask skips
 * after cancel, so a cancelled fetch calls nobody back.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
