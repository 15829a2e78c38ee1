package com.fenvetor.virginia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The audio player type selected in the settings, STREAM by default. */
    public static PlayerType getPlayerType(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("audio_player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
