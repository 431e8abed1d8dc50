// Stand-in for Play Games v2 (not served): achievements kept on this device. See README.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {
    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    /** Keeps the steps that the achievement has reached. */
    public Task<Void> setStepsImmediate(String id, int numSteps) {
        // Overwrites even with fewer steps, where the service never lowers steps.
        PlayGames.s_prefs.edit().putInt("steps:" + id, numSteps).commit();
        return Tasks.forResult(null);
    }
}
