/*
 * Static access to the player-type setting; the class cannot be instantiated.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's player settings from the default shared preferences.
 */
public final class PodcastPreferences
{
    /**
     * Key of the player type, stored by PlayerType name.
     */
    private static final String PLAYER_TYPE = "player_type";

    /**
     * Private, so the class is only a holder of static methods.
     */
    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, or PlayerType.STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so renaming a constant stops older saved values from being read.
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
