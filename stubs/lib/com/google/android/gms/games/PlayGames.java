// Stand-in for Play Games v2 (play-services-games-v2, not served): a local games service on this
// device. PREFS holds its state; a run or test sets SIGN_IN_FAILS there to make sign-in fail.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayGames {
    public static final String PREFS = "play_games_stand_in";
    public static final String SIGN_IN_FAILS = "sign_in_fails";
    static final String PLAYER = "player";
    static SharedPreferences s_prefs;

    private PlayGames() {
    }

    /**
     * Each getter ignores its activity and returns a fresh client over the shared preferences.
     */
    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    /** The signed-in player's id, or null when nobody is signed in. */
    static String player() {
        return s_prefs.getString(PLAYER, null);
    }

    /** The answer to a call that needs a signed-in player when nobody is signed in. */
    static <T> Task<T> notSignedIn() {
        return Tasks.forException(new IllegalStateException("not signed in"));
    }
}
