/*
 * Maps IGameCenter onto GamesClient. initialize and release connect and disconnect, isAuth reports
 * the connection, and scores and achievement steps go to the client. The show calls start the
 * service screens for a result, and requestRank answers later through the INativeProxy given to
 * the constructor. The Activity parameters are used only to start the screens.
 */
package com.lanmenix.GooglePlayInterface;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.GamesClient;
import com.lanmenix.RSEngineJavaBridge.IGameCenter;
import com.lanmenix.RSEngineJavaBridge.INativeProxy;

/**
 * Google Play Games services support implementation.
 * 
 */
public class GooglePlayGameCenter implements IGameCenter {

	// Request code of the games screens; their results are not used.
	private static int			RC_UNUSED		= 5001;
	/**
	 * A single client per instance, created from the context in the constructor and used by every
	 * call.
	 */
	private GamesClient			gamesClient;
	/**
	 * Receives the rank outcomes of requestRank.
	 */
	private INativeProxy		nativeProxy;

	public GooglePlayGameCenter(Context _ctx, INativeProxy proxy) {
		gamesClient = new GamesClient(_ctx);
		nativeProxy = proxy;
	}

	public void initialize(Activity activity) {
		gamesClient.connect();
	}

	public void release(Activity activity) {
		gamesClient.disconnect();
	}

	public boolean isAuth(Activity activity) {
		return gamesClient.isConnected();
	}

	public void submitScore(Activity activity, long score, String leaderBoardName) {
		gamesClient.submitScore(leaderBoardName, score);
	}

	public void submitAchievement(Activity activity, int percentComplete,
			String achievementId, boolean bShowBanner) {
		// Achievements are defined with 100 steps, so a step is one percent. Play Games shows
		// its own banner when one unlocks.
		gamesClient.setAchievementSteps(achievementId, percentComplete);
	}

	public void showScores(Activity activity, String leaderBoardName) {
		activity.startActivityForResult(
				gamesClient.getLeaderboardIntent(leaderBoardName), RC_UNUSED);
	}

	public void showAchievements(Activity activity) {
		activity.startActivityForResult(gamesClient.getAchievementsIntent(),
				RC_UNUSED);
	}

	/**
	 * The answer arrives in the listener, possibly later. In both outcomes leaderBoardName is
	 * echoed back as the category, and on success the long rank is narrowed to int.
	 */
	public void requestRank(Activity activity, final String leaderBoardName) {
		gamesClient.loadCurrentPlayerScore(new GamesClient.OnScoreLoadedListener() {
			public void onScoreLoaded(GamesClient.LeaderboardScore score) {
				// No score, or no signed-in player, is a failure without player or score.
				if (score != null)
					nativeProxy.onGameCenterRank(true, leaderBoardName,
							score.getScoreHolderDisplayName(), score.getRawScore(),
							(int) score.getRank());
				else
					nativeProxy.onGameCenterRank(false, leaderBoardName, null, 0, 0);
			}
		}, leaderBoardName);
	}
}
