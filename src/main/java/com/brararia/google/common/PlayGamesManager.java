/*
 * Connects Google Play Games services to native code. Each public method starts an asynchronous
 * Play Games task and reports the outcome through the static native callbacks, or only logs it.
 * login() refuses to run twice at once by using a flag guarded by a lock. It first checks for an
 * existing authentication, falls back to the interactive sign-in, and ends in fetchSelf(), which
 * stores the player id and clears the flag before calling loginFinished. submitScores chains into
 * fetchScoresSummary, so a successful submission is followed by a rank report. The achievements
 * and leaderboard screens are opened on the held activity.
 */
package com.brararia.google.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayGamesManager {
	private static final Logger LOG = LoggerFactory.getLogger(PlayGamesManager.class);
	/**
	 * Request codes passed to startActivityForResult so the activity can tell the results of the
	 * two Play Games screens apart.
	 */
	private static final int RC_LEADERBOARD_UI = 9004;
	private static final int RC_ACHIEVEMENTS_UI = 9006;

	/**
	 * Values passed to native loginFinished to describe the sign-in outcome.
	 */
	private static final int SuccessLoginResult = 0;
	private static final int ErrorLoginResult = 1;
	private static final int CanceledLoginResult = 2;
	private static final int DisabledLoginResult = 3;

	/**
	 * Implemented in native code and called from Task completion listeners, which run on the main
	 * thread when no executor is given.
	 */
	public static native void loginStarted();
	public static native void loginFinished(int aState);
	public static native void scoreSummaryReady(String aLeaderboard, int aRank);
	public static native void serverTokenReady(String token);

	Activity m_activity;
	/**
	 * Guards m_loginInProgress and m_loginId, which are written from task listeners and read by
	 * callers.
	 */
	private final Object lock = new Object();
	boolean m_loginInProgress = false;
	String m_loginId;

	/**
	 * PlayGamesSdk is initialized here, before any PlayGames client is requested by the other
	 * methods.
	 */
	public PlayGamesManager(Activity aActivity) {
		m_activity = aActivity;
		PlayGamesSdk.initialize(aActivity);
	}

	private AchievementsClient getAchievementsClient() {
		return PlayGames.getAchievementsClient(m_activity);
	}

	private String getErrorMessage(Exception aException) {
		return aException != null ? aException.toString() : "";
	}

	private LeaderboardsClient getLeaderboardsClient() {
		return PlayGames.getLeaderboardsClient(m_activity);
	}

	private GamesSignInClient getSignInClient() {
		return PlayGames.getGamesSignInClient(m_activity);
	}

	private boolean loginInProgress() {
		synchronized (lock) {
			return m_loginInProgress;
		}
	}

	private void setLoginInProgress(boolean aValue) {
		synchronized (lock) {
			m_loginInProgress = aValue;
		}
	}

	private void setSelfId(String aId) {
		synchronized (lock) {
			m_loginId = aId;
		}
	}

	/**
	 * Last step of login: resolves the current player id and stores it for selfId(). It clears the
	 * in-progress flag before reporting, so native code can call login() again as soon as it hears
	 * the result. A failed task or an empty id reports ErrorLoginResult and keeps the previously
	 * stored id.
	 */
	private void fetchSelf() {
		PlayGames.getPlayersClient(m_activity).getCurrentPlayerId().addOnCompleteListener(task -> {
			int result = ErrorLoginResult;
			if (task.isSuccessful()) {
				String playerId = task.getResult();
				if (!playerId.isEmpty()) {
					setSelfId(playerId);
					result = SuccessLoginResult;
				}
			}
			setLoginInProgress(false);
			loginFinished(result);
		});
	}

	/**
	 * Loads the player's all-time public leaderboard entry and passes its rank to native code. A
	 * rank above Integer.MAX_VALUE is clamped, e.g. 3000000000 becomes 2147483647. A failed task
	 * or a missing entry is only logged, and scoreSummaryReady is not called in that case.
	 */
	public void fetchScoresSummary(String aLeaderboard) {
		getLeaderboardsClient()
			.loadCurrentPlayerLeaderboardScore(aLeaderboard, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
			.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					LeaderboardScore score  = task.getResult().get();
					if (score != null) {
						long rank = score.getRank();
						scoreSummaryReady(aLeaderboard, rank > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)rank);
					} else {
						LOG.error("Can't no scores summary");
					}
				} else {
					LOG.error("Can't fetch scores summary: {}", getErrorMessage(task.getException()));
				}
			});
	}

	/**
	 * The false argument asks for no forced refresh token. Native code always gets a callback,
	 * with an empty string when the request fails.
	 */
	public void getServerAuthToken(String serverClientId) {
		getSignInClient()
			.requestServerSideAccess(serverClientId, false)
			.addOnCompleteListener(task -> serverTokenReady(task.isSuccessful() ? task.getResult() : ""));
	}

	/**
	 * A call made while a sign-in is running returns at once, with no loginStarted or
	 * loginFinished callback. Otherwise loginStarted fires before any asynchronous work begins.
	 */
	public void login() {
		if (loginInProgress())
			return;

		setLoginInProgress(true);
		loginStarted();

		// Skips the sign-in UI when the player is already authenticated.
		getSignInClient().isAuthenticated().addOnCompleteListener(task -> {
			if (task.isSuccessful() && task.getResult().isAuthenticated()) {
				fetchSelf();
			} else {
				// Player will need to sign in explicitly via UI
				getSignInClient()
					.signIn()
					.addOnCompleteListener(signInTask -> {
						if (signInTask.isSuccessful()) {
							fetchSelf();
						} else {
							// The flag is cleared before reporting, so native code may retry right
							// away.
							setLoginInProgress(false);
							loginFinished(ErrorLoginResult);
						}
					});
			}
		});
	}

	/**
	 * Returns null until a fetchSelf call has succeeded.
	 */
	public String selfId() {
		synchronized (lock) {
			return m_loginId;
		}
	}

	public void showAchievements() {
		getAchievementsClient().getAchievementsIntent().addOnCompleteListener(task -> {
			if (!task.isSuccessful()) {
				LOG.error("Can't open achievements: {}", getErrorMessage(task.getException()));
				return;
			}
			try {
				m_activity.startActivityForResult(task.getResult(), RC_ACHIEVEMENTS_UI);
			} catch (ActivityNotFoundException e) {
				// handle error if achievement activity could not be found
				LOG.error("Can't open achievements activity: {}", getErrorMessage(e));
			}
		});
	}

	/**
	 * An empty leaderboard id opens the list of all leaderboards instead of a single one.
	 */
	public void showLeaderboard(String aLeaderboard) {
		(
			aLeaderboard.isEmpty() ?
				getLeaderboardsClient().getAllLeaderboardsIntent():
				getLeaderboardsClient().getLeaderboardIntent(aLeaderboard)
		)
		.addOnCompleteListener(task -> {
			if (!task.isSuccessful()) {
				LOG.error("Can't open {}leaderboard: {}", (aLeaderboard.isEmpty() ? "global " : ""), getErrorMessage(task.getException()));
				return;
			}
			try {
				m_activity.startActivityForResult(task.getResult(), RC_LEADERBOARD_UI);
			} catch (ActivityNotFoundException e) {
				LOG.error("Can't open {}leaderboard activity: {}", (aLeaderboard.isEmpty() ? "global " : ""), getErrorMessage(e));
			}
		});
	}

	/**
	 * setStepsImmediate sets the absolute step count rather than adding steps. A failure is only
	 * logged.
	 */
	public void submitAchievementStep(String aAchievement, int aSteps) {
		getAchievementsClient()
			.setStepsImmediate(aAchievement, aSteps)
			.addOnCompleteListener(task -> {
				if (!task.isSuccessful()) {
					LOG.error("Can't submit achievement step: {}", getErrorMessage(task.getException()));
				}
			});
	}

	/**
	 * On a successful submission this chains into fetchScoresSummary, so a rank report through
	 * scoreSummaryReady can follow. A failure is only logged.
	 */
	public void submitScores(String aLeaderboard, int aScores) {
		getLeaderboardsClient()
			.submitScoreImmediate(aLeaderboard, aScores)
			.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					fetchScoresSummary(aLeaderboard);
				} else {
					LOG.error("Can't submit scores: {}", getErrorMessage(task.getException()));
				}
			});
	}
}
