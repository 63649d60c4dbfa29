/*
 * Reads the player type from the default shared preferences, falling back to STREAM; a stored name
 * with no matching constant makes valueOf throw.
 */
package com.obvavik.shelat;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the player preferences.
 */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
