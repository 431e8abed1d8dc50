// Stand-in for Play Games v2 (play-services-games-v2, not served): a local games service on this
// device, keeping its player, scores and steps in the app's own preferences. See README.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        PlayGames.s_prefs = context.getApplicationContext().getSharedPreferences(PlayGames.PREFS, Context.MODE_PRIVATE);
    }
}
