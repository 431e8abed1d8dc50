// Stand-in for Play Games v2 (not served): the local player's id. See README.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient() {
    }

    public Task<String> getCurrentPlayerId() {
        String player = PlayGames.player();
        return player != null ? Tasks.forResult(player) : PlayGames.notSignedIn();
    }
}
