/*
 * Always reports the stream player type; the context passed in is ignored.
 */
package com.dordevia.laguenak;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
