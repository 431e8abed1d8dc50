// Stand-in for Play Games v2 (not served): signs the local player in on this device. See README.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.player() != null));
    }

    /** Signs the local player in, giving it an id the first time, unless SIGN_IN_FAILS is set. */
    public Task<AuthenticationResult> signIn() {
        if (PlayGames.s_prefs.getBoolean(PlayGames.SIGN_IN_FAILS, false)) {
            return Tasks.forException(new IllegalStateException("sign-in failed"));
        }
        if (PlayGames.player() == null) {
            PlayGames.s_prefs.edit().putString(PlayGames.PLAYER, "player-" + UUID.randomUUID()).commit();
        }
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /** A one-time code for the signed-in player; fails when nobody is signed in. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (PlayGames.player() == null) {
            return PlayGames.notSignedIn();
        }
        // The code is built here and forceRefreshToken is ignored, where the service returns a
        // server auth code.
        return Tasks.forResult(serverClientId + ":" + PlayGames.player() + ":" + UUID.randomUUID());
    }
}
