/*
 * Operations NativeInterface's gc calls delegate to. GooglePlayGameCenter implements them:
 * initialize and release bracket the rest, and requestRank answers through
 * INativeProxy.onGameCenterRank instead of a return value.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.app.Activity;

/**
 * Game center behind NativeInterface's gc calls.
 */
public interface IGameCenter {
	public boolean isAuth(Activity activity);
	public void submitScore(Activity activity, long score, String leaderBoardName);
	public void submitAchievement(Activity activity, int percentComplete, String achievementId, boolean bShowBanner);
	public void showScores(Activity activity, String leaderBoardName);
	public void showAchievements(Activity activity);
	public void requestRank(Activity activity, String leaderBoardName);
	public void initialize(Activity activity);
	public void release(Activity activity);
}
