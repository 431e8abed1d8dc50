/*
 * Tests PlayGamesManager against the engine stub, which records every native call by name, with
 * its arguments, in Engine.calls. Each test rebuilds a set-up GameActivity and a fresh manager
 * after Engine.reset. Work posted to the main looper runs only when idle() drains it, so the
 * asserts come after an idle.
 */
package com.brararia.google.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.brararia.astworeloaded.GameActivity;
import com.google.android.gms.games.PlayGames;

import enginestub.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesManagerTest {
    private GameActivity m_activity;
    private PlayGamesManager m_manager;

    @Before
    public void setUp() {
        Engine.reset();
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_manager = new PlayGamesManager(m_activity);
    }

    /**
     * Runs everything queued on the main looper, so that answers posted there reach Engine before
     * the asserts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login() {
        m_manager.login();
        idle();
    }

    @Test
    public void loginSignsInThenReportsTheScoreRank() {
        login();
        assertEquals(Arrays.asList(Arrays.asList("loginStarted"), Arrays.asList("loginFinished", 0)), Engine.calls);
        assertTrue(m_manager.selfId().startsWith("player-"));

        // A submitted score is followed by a summary for the same board with 1; asking for a
        // summary of lb_empty adds no further scoreSummaryReady call.
        m_manager.submitScores("lb_distance", 120);
        idle();
        assertTrue(Engine.called("scoreSummaryReady", "lb_distance", 1));
        m_manager.fetchScoresSummary("lb_empty");
        idle();
        assertEquals(1, Engine.callsOf("scoreSummaryReady").size());
    }

    @Test
    public void loginBranches() {
        login();
        String player = m_manager.selfId();
        // already signed in: no interactive sign-in, so its failure does not matter
        SharedPreferences games = m_activity.getSharedPreferences(PlayGames.PREFS, 0);
        games.edit().putBoolean(PlayGames.SIGN_IN_FAILS, true).commit();
        // A second manager is built over the same activity. Its two login calls before idling add
        // only one loginStarted, making two in all. It also finds the same player with result 0,
        // even though interactive sign-in is set to fail.
        PlayGamesManager again = new PlayGamesManager(m_activity);
        again.login();
        again.login();
        idle();
        assertEquals(player, again.selfId());
        assertEquals(2, Engine.callsOf("loginStarted").size());
        assertEquals(Arrays.asList(0), Engine.callsOf("loginFinished").get(1));

        // With the stored player removed, nobody is signed in, so this sign-in meets the failing
        // flag and finishes with 1.
        games.edit().remove("player").commit();
        login();
        assertEquals(Arrays.asList(1), Engine.callsOf("loginFinished").get(2));
    }

    @Test
    public void leaderboardsAndAchievementsOpenForTheirResults() {
        ShadowActivity shadow = shadowOf(m_activity);
        m_manager.showLeaderboard("");
        idle();
        ShadowActivity.IntentForResult all = shadow.getNextStartedActivityForResult();
        // The full list (empty id) and a single board both use request code 9004; only the intent
        // action and the board id in its URI tell them apart.
        assertEquals(9004, all.requestCode);
        m_manager.showLeaderboard("lb_distance");
        idle();
        ShadowActivity.IntentForResult one = shadow.getNextStartedActivityForResult();
        assertEquals(9004, one.requestCode);
        assertNotEquals(all.intent.getAction(), one.intent.getAction());
        assertTrue(one.intent.toUri(0).contains("lb_distance"));
        m_manager.showAchievements();
        idle();
        assertEquals(9006, shadow.getNextStartedActivityForResult().requestCode);
        // No assertion follows: the step submission passes as long as it does not throw.
        m_manager.submitAchievementStep("ach_runner", 3);
    }

    @Test
    public void theServerTokenIsACodeOrEmpty() {
        // Asked before any sign-in, the token is answered as an empty string; after login it
        // starts with the server client id and a colon.
        m_manager.getServerAuthToken("server-client");
        login();
        m_manager.getServerAuthToken("server-client");
        idle();
        List<List<Object>> tokens = Engine.callsOf("serverTokenReady");
        assertEquals("", tokens.get(0).get(0));
        assertTrue(((String) tokens.get(1).get(0)).startsWith("server-client:"));
    }
}
