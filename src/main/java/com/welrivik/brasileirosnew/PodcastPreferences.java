/*
 * Reads the player type from the app's private preferences file and falls back to STREAM when
 * nothing is stored under the key.
 */
package com.welrivik.brasileirosnew;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences
{
    private static final String PREFS_NAME = "com.welrivik.brasileirosnew.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string is parsed by enum name, so it must match a PlayerType constant
        // exactly.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
