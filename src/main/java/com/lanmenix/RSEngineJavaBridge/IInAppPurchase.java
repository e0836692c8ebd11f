/*
 * Store operations whose outcomes arrive later rather than as return values; handleActivityResult
 * tells the caller whether it took the result.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.content.Intent;

/**
 * Store behind NativeInterface's purchase calls.
 */
public interface IInAppPurchase {
	public void makePurchase(String productId);
	public void restorePurchases();
	public void consumePurchase(String productId);
	public void simulatorMode();
	public void requestAvailableProducts(String productList);
	public void onResume();
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	public void destroy();
}
