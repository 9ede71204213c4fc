package com.bratalia.djtakbrnfbloans;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
