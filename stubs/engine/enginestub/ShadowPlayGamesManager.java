// Stand-in for the game's native engine: takes PlayGamesManager's native callbacks. See README.
package enginestub;

import com.brararia.google.common.PlayGamesManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only records its name and arguments in Engine.calls and prints them.
 */
@Implements(PlayGamesManager.class)
public class ShadowPlayGamesManager {
    @Implementation
    protected static void loginStarted() {
        Engine.call("loginStarted");
    }

    @Implementation
    protected static void loginFinished(int aState) {
        Engine.call("loginFinished", aState);
    }

    @Implementation
    protected static void scoreSummaryReady(String aLeaderboard, int aRank) {
        Engine.call("scoreSummaryReady", aLeaderboard, aRank);
    }

    @Implementation
    protected static void serverTokenReady(String token) {
        Engine.call("serverTokenReady", token);
    }
}
