/*
 * Outcome callbacks of the store and the game center. A product listing arrives as a begin call,
 * one call per valid or invalid product, then an end call, or as a failure. The tests show
 * RSEngineNativeProxy sending each outcome from its own thread, so the order across callbacks is
 * not fixed.
 */
package com.lanmenix.RSEngineJavaBridge;

/**
 * Receives store and leaderboard outcomes for the engine.
 */
public interface INativeProxy {
	public void onPurchaseSucceded(String product);
	public void onPurchaseFailed(String product, String result);
	public void onPurchaseCancelled(String product);
	public void onPurchaseRestored(String product);
	public void onRestorePurchasesFailed(String result);
	public void onRestorePurchasesFinished();
	public void onPurchaseConsumed(String product);
	public void onAvailableProductsBegin();
	public void onInvalidProduct(String product);
	public void onAvailableProduct(String product, String title, String description, String formattedPrice, float price);
	public void onAvailableProductsEnd();
	public void onAvailableProductsFailed(String error, String description);
	public void onGameCenterRank(boolean success, String category, String player, long score, int rank);
}
