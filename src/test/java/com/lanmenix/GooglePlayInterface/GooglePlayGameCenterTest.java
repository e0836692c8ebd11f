/*
 * Checks GooglePlayGameCenter through NativeInterface's gc calls after a full activity setup.
 * Authentication follows resume and pause, a submitted score comes back through
 * nativeGameCenterRankCallback, a rank on an empty leaderboard fails, and the show calls start the
 * expected Play Games intents. ShadowNativeInterface.clear drops the calls made during startup, so
 * await counts only new ones.
 */
package com.lanmenix.GooglePlayInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineActivity;

import nativeengine.ShadowNativeInterface;
import nativeengine.ShadowNativeInterface.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameCenterTest {

	@Test
	public void signedInWhileResumed() {
		ActivityController<RSEngineActivity> c = Robolectric.buildActivity(RSEngineActivity.class).setup();
		assertTrue(NativeInterface.gcIsAuth());
		// Expects authentication to be lost once the activity is paused.
		c.pause();
		assertFalse(NativeInterface.gcIsAuth());
	}

	@Test
	public void submittedScoreComesBackAsRank() throws Exception {
		Robolectric.buildActivity(RSEngineActivity.class).setup();
		ShadowNativeInterface.clear();
		NativeInterface.gcSubmitScore(1200, "lb");
		NativeInterface.gcRequestRank("lb");

		// The rank arrives in a listener, so this waits up to 5000 ms for one callback.
		Call c = ShadowNativeInterface.await("nativeGameCenterRankCallback", 1, 5000).get(0);
		assertEquals(true, c.get("bOk"));
		assertEquals("lb", c.get("leaderBoardName"));
		assertEquals(1200L, c.get("rankValue"));
		assertEquals(1, c.get("postHash"));
	}

	@Test
	public void rankWithoutScoreFails() throws Exception {
		Robolectric.buildActivity(RSEngineActivity.class).setup();
		ShadowNativeInterface.clear();
		NativeInterface.gcRequestRank("empty");

		Call c = ShadowNativeInterface.await("nativeGameCenterRankCallback", 1, 5000).get(0);
		assertEquals(false, c.get("bOk"));
		assertEquals("empty", c.get("leaderBoardName"));
	}

	@Test
	public void showCallsStartServiceScreens() {
		RSEngineActivity a = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		// Drops the activities started during setup, so the next started intent is the leaderboard
		// screen.
		shadowOf(a).clearNextStartedActivities();
		NativeInterface.gcShowScores("lb");
		Intent scores = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", scores.getAction());
		assertEquals("lb", scores.getStringExtra("leaderboard_id"));

		NativeInterface.gcShowAchievements();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(a).getNextStartedActivity().getAction());
	}
}
