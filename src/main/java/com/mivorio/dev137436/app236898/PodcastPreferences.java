/*
 * Gives the audio settings through static methods on a class that cannot be instantiated.
 */
package com.mivorio.dev137436.app236898;

import android.content.Context;

/**
 * The user's audio settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM, the one player type there is.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context is never read, so every caller gets the same value.
        return PlayerType.STREAM;
    }
}
