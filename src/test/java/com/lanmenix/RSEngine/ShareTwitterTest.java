/*
 * Runs the Twitter share path of NativeInterface inside a Robolectric-built RSEngineActivity. It
 * checks what goes out, which is a browser intent for a twitter.com page, and what comes back to
 * native code, which is a nativeGameOnShareDoneResult call recorded by ShadowNativeInterface. Each
 * test starts with a fresh activity, an empty queue of started activities, no recorded calls, and
 * tw1 given to twitterInit as the link value.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import nativeengine.ShadowNativeInterface;
import nativeengine.ShadowNativeInterface.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTwitterTest {
	RSEngineActivity a;

	@Before
	public void start() {
		a = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		shadowOf(a).clearNextStartedActivities();
		ShadowNativeInterface.clear();
		NativeInterface.twitterInit("key", "secret", "tw1");
	}

	@Test
	public void shareOpensWebPageAndReportsSuccess() throws Exception {
		NativeInterface.twitterShareURL("http://game.example/p?a=1&b=2", "New record & more");

		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		Uri page = i.getData();
		assertEquals("twitter.com", page.getHost());
		// Both values are percent-encoded, with spaces as %20 and not +, so the shared URL's own
		// ?, = and & become %3F, %3D and %26 and cannot split the page's query.
		assertEquals("text=New%20record%20%26%20more&url=http%3A%2F%2Fgame.example%2Fp%3Fa%3D1%26b%3D2", page.getEncodedQuery());

		Call c = ShadowNativeInterface.await("nativeGameOnShareDoneResult", 1, 5000).get(0);
		assertEquals("twitter", c.get("network"));
		assertEquals("tw1", c.get("link"));
		assertEquals(true, c.get("isSuccess"));
		assertEquals(false, c.get("isError"));
	}

	@Test
	public void noAppToOpenItIsFailureWithReason() throws Exception {
		// With activity checking on, Robolectric will not start an intent that no activity
		// resolves, so the browser cannot open and the share must report failure.
		shadowOf(a.getApplication()).checkActivities(true);
		NativeInterface.twitterShareURL("http://game.example", "hi");

		Call c = ShadowNativeInterface.await("nativeGameOnShareDoneResult", 1, 5000).get(0);
		assertEquals("tw1", c.get("link"));
		assertEquals(false, c.get("isSuccess"));
		assertNotNull(c.get("errorDescription"));
	}

	@Test
	public void logoutForgetsIdentifier() throws Exception {
		NativeInterface.twitterLogout();
		NativeInterface.twitterShareURL("http://game.example", "hi");

		assertEquals(null, ShadowNativeInterface.await("nativeGameOnShareDoneResult", 1, 5000).get(0).get("link"));
	}
}
