// Stand-in for Play Games v2 (not served): the player's place on a leaderboard. See README.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
    private final long m_rank;

    public LeaderboardScore(long rank) {
        m_rank = rank;
    }

    public long getRank() {
        return m_rank;
    }
}
