// Stand-in for Play Games v2 (not served): leaderboards kept on this device, one best score per
// player and leaderboard. See README.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public final class LeaderboardsClient {
    static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
            .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    /** The player's score with its rank among the scores kept, or null data when it has none. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        String player = PlayGames.player();
        if (player == null) {
            return PlayGames.notSignedIn();
        }
        String prefix = "score:" + leaderboardId + ":";
        if (!PlayGames.s_prefs.contains(prefix + player)) {
            return Tasks.forResult(new AnnotatedData<>(null));
        }
        long score = PlayGames.s_prefs.getLong(prefix + player, 0);
        // span and leaderboardCollection are ignored, where the service ranks per time span and
        // collection.
        long rank = 1;
        for (Map.Entry<String, ?> entry : PlayGames.s_prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && (Long) entry.getValue() > score) {
                rank++;
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScore(rank)));
    }

    /** Keeps the player's best score. */
    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        String player = PlayGames.player();
        if (player == null) {
            return PlayGames.notSignedIn();
        }
        String key = "score:" + leaderboardId + ":" + player;
        // Keeps the higher score even for a leaderboard that ranks lower scores first.
        if (!PlayGames.s_prefs.contains(key) || PlayGames.s_prefs.getLong(key, 0) < score) {
            PlayGames.s_prefs.edit().putLong(key, score).commit();
        }
        return Tasks.forResult(null);
    }
}
