// Stand-in for the Play billing helper IabHelper: the store lives in memory, answers "unpaid" unless a test says otherwise.
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's state is static: it stands for the Play store service on the device. Every answer
 * comes later on the main thread, as the real service's do. Response codes are Play billing's:
 * 0 ok, 7 already owned, 8 not owned, -1005 user cancelled.
 */
public class IabHelper {
	private static final Map<String, SkuDetails> sSkuDetails = new HashMap<>();
	private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
	private static int sSetupResponse = 0;
	private static int sNextPurchaseResponse = -1005;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// Test-facing: an empty store that answers setup with 0 and purchases with -1005.
	public static void reset() {
		sSkuDetails.clear();
		sOwned.clear();
		sSetupResponse = 0;
		sNextPurchaseResponse = -1005;
	}

	public static void setSkuDetails(String sku, String title, String description, String price) {
		sSkuDetails.put(sku, new SkuDetails(title, description, price));
	}

	public static void addOwnedPurchase(String sku) {
		sOwned.put(sku, new Purchase(sku));
	}

	// Answer for the next purchase of a product not owned; later purchases are unpaid again.
	public static void setNextPurchaseResponse(int response) {
		sNextPurchaseResponse = response;
	}

	public static void setSetupResponse(int response) {
		sSetupResponse = response;
	}

	/**
	 * The public key is ignored, so no purchase signature is checked; the sample's IabHelper keeps
	 * it to verify each purchase.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * Empty here, while the sample's helper switches its debug logging with this.
	 */
	public void enableDebugLogging(boolean enable, String tag) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mHandler.post(() -> listener.onIabSetupFinished(new IabResult(sSetupResponse, "Setup")));
	}

	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
	}

	// Purchases answer without an activity, so no activity result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		mHandler.post(() -> {
			int response = sOwned.containsKey(sku) ? 7 : sNextPurchaseResponse;
			sNextPurchaseResponse = -1005;
			Purchase purchase = null;
			if (response == 0) {
				purchase = new Purchase(sku);
				sOwned.put(sku, purchase);
			}
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		mHandler.post(() -> {
			Inventory inv = new Inventory();
			inv.mPurchases.putAll(sOwned);
			if (querySkuDetails)
				for (String sku : moreSkus)
					if (sSkuDetails.containsKey(sku))
						inv.mSkuDetails.put(sku, sSkuDetails.get(sku));
			listener.onQueryInventoryFinished(new IabResult(0, "Inventory"), inv);
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mHandler.post(() -> {
			int response = sOwned.remove(purchase.getSku()) != null ? 0 : 8;
			listener.onConsumeFinished(purchase, new IabResult(response, "Consume"));
		});
	}
}
