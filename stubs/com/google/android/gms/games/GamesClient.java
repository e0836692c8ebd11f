// Stand-in for Google Play Games services, a sign-in service: the games client of an activity, holding the signed-in player's leaderboard scores and achievement progress in memory.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class GamesClient {
	public interface OnScoreLoadedListener {
		// score is null when the player has no score on the leaderboard.
		void onScoreLoaded(LeaderboardScore score);
	}

	public static class LeaderboardScore {
		private final String displayName;
		private final long rawScore;
		private final long rank;

		LeaderboardScore(String displayName, long rawScore, long rank) {
			this.displayName = displayName;
			this.rawScore = rawScore;
			this.rank = rank;
		}

		public String getScoreHolderDisplayName() {
			return displayName;
		}

		public long getRawScore() {
			return rawScore;
		}

		public long getRank() {
			return rank;
		}
	}

	// The one local player, signed in by connect.
	private final String playerName = "Player";
	private boolean connected = false;
	private final Map<String, Long> bestScores = new HashMap<String, Long>();
	private final Map<String, Integer> achievementSteps = new HashMap<String, Integer>();

	public GamesClient(Context context) {
	}

	/**
	 * Connects at once with no sign-in flow, whereas the real client connects asynchronously and
	 * reports the result through its connection callbacks.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	// Only a signed-in player's score counts, and only a better one replaces the best.
	public void submitScore(String leaderboardId, long score) {
		Long best = bestScores.get(leaderboardId);
		if (connected && (best == null || score > best))
			bestScores.put(leaderboardId, score);
	}

	// Steps only go up.
	public void setAchievementSteps(String achievementId, int numSteps) {
		Integer steps = achievementSteps.get(achievementId);
		if (connected && (steps == null || numSteps > steps))
			achievementSteps.put(achievementId, numSteps);
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	/**
	 * The listener is called synchronously on the caller's thread, whereas the real client answers
	 * later, once the server replies.
	 */
	public void loadCurrentPlayerScore(OnScoreLoadedListener listener, String leaderboardId) {
		Long best = bestScores.get(leaderboardId);
		// The signed-in player is the only one on the in-memory leaderboards, so a score ranks
		// first.
		listener.onScoreLoaded(connected && best != null ? new LeaderboardScore(playerName, best, 1) : null);
	}
}
