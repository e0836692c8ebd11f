/*
 * Drives purchases, restores, consumes and product lists through NativeInterface against
 * IabHelper's configured responses. Each test step calls engine with the number of purchase
 * results and product statuses it expects; engine waits for them and returns their arguments
 * sorted, because the proxy's threads deliver them in any order. setUp gives each test a fresh
 * billing state and an empty call record.
 */
package com.lanmenix.GooglePlayInterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.trivialdrivesample.util.IabHelper;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nativeengine.ShadowNativeInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * In-app purchases as the engine asks for them through NativeInterface, answered by the billing
 * stand-in and reported back through RSEngineNativeProxy.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayInAppPurchaseTest {

	@Before
	public void setUp() {
		// Reset before the activity is built, so the store created in onCreate starts from a clean
		// state; clear afterwards, so startup calls aren't counted.
		IabHelper.reset();
		Robolectric.buildActivity(RSEngineActivity.class).setup();
		ShadowNativeInterface.clear();
	}

	// Runs the main looper, waits for the purchase results and product statuses (the proxy sends
	// each from its own thread, so they come in any order) and returns their arguments sorted.
	private static List<String> engine(int results, int statuses) throws InterruptedException {
		// Runs work posted to the main looper first, so the requests it carries out have started
		// before the waits.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowNativeInterface.await("nativeInAppPurchaseResult", results, 5000);
		ShadowNativeInterface.await("nativeAvailableProductsStatus", statuses, 5000);
		List<String> got = new ArrayList<>();
		for (ShadowNativeInterface.Call c : ShadowNativeInterface.calls())
			if (c.name.equals("nativeInAppPurchaseResult") || c.name.equals("nativeAvailableProductsStatus"))
				got.add(c.args.values().toString());
		ShadowNativeInterface.clear();
		Collections.sort(got);
		return got;
	}

	@Test
	public void purchaseRestoreConsumeAndProductList() throws Exception {
		NativeInterface.makePurchase("gem");
		// With no response set the purchase reports cancelled. The response set next applies to
		// the following purchase, and the third purchase of gem, owned since the second, reports
		// restored.
		assertEquals(List.of("[gem, cancelled, null]"), engine(1, 0));
		IabHelper.setNextPurchaseResponse(0);
		NativeInterface.makePurchase("gem");
		assertEquals(List.of("[gem, purchased, null]"), engine(1, 0));
		NativeInterface.makePurchase("gem");
		assertEquals(List.of("[gem, restored, null]"), engine(1, 0));
		IabHelper.setNextPurchaseResponse(6);
		NativeInterface.makePurchase("coin");
		assertEquals(List.of("[coin, failed, Purchase (response: 6)]"), engine(1, 0));

		// Makes coin owned as well, so the restore reports coin and gem plus one restore_finished:
		// three results.
		IabHelper.addOwnedPurchase("coin");
		NativeInterface.restorePurchases();
		assertEquals(List.of("[coin, restored, null]", "[gem, restored, null]", "[null, restore_finished, null]"),
				engine(3, 0));

		// The first consume succeeds; the second fails because gem is no longer owned.
		NativeInterface.consumePurchase("gem");
		assertEquals(List.of("[gem, consumed, null]"), engine(1, 0));
		NativeInterface.consumePurchase("gem");
		assertEquals(List.of("[gem, failed, performConsumeRequest: purchase not owned!]"), engine(1, 0));

		IabHelper.setSkuDetails("gem", "Gem", "A shiny gem", "$0.99");
		// The list is separated by semicolons. Four statuses are expected: begin, one without
		// details for the unknown nope, one with gem's details, and end.
		NativeInterface.requestAvailableProducts("gem;nope");
		assertEquals(List.of("[0, null, null, null, null, 0.0]", "[1, nope, null, null, null, 0.0]",
				"[2, gem, Gem, A shiny gem, $0.99, 0.0]", "[3, null, null, null, null, 0.0]"), engine(0, 4));
	}

	/**
	 * Issues all four requests back to back while billing setup may still be running, so they must
	 * wait for it.
	 */
	private static void requestAllDuringSetup() {
		IabHelper.setNextPurchaseResponse(0);
		NativeInterface.makePurchase("gem");
		NativeInterface.restorePurchases();
		NativeInterface.consumePurchase("gem");
		NativeInterface.requestAvailableProducts("gem");
	}

	@Test
	public void requestsWaitForSetupThenFailWithItOrRunInOrder() throws Exception {
		// With setup failing, every waiting request fails with the same message: the purchase and
		// the consume as failed, the restore as restore_failed, and the product list as a failed
		// status.
		IabHelper.setSetupResponse(3);
		requestAllDuringSetup();
		String failed = "Failed to start pending transaction";
		assertEquals(List.of("[4, null, failed, failPendingRequests, null, 0.0]", "[gem, failed, " + failed + "]",
				"[gem, failed, " + failed + "]", "[null, restore_failed, " + failed + "]"), engine(3, 1));

		// A failed setup is retried by the next request. The restore sees the purchase and the
		// consume finds it only if they ran after it.
		IabHelper.setSetupResponse(0);
		IabHelper.setSkuDetails("gem", "Gem", "A shiny gem", "$0.99");
		requestAllDuringSetup();
		// Four results and three statuses: this list has no unknown product, so there is no
		// invalid-product status.
		assertEquals(List.of("[0, null, null, null, null, 0.0]", "[2, gem, Gem, A shiny gem, $0.99, 0.0]",
				"[3, null, null, null, null, 0.0]", "[gem, consumed, null]", "[gem, purchased, null]",
				"[gem, restored, null]", "[null, restore_finished, null]"), engine(4, 3));
	}
}
