/*
 * Receives in-app purchase, restore, product-listing and leaderboard-rank callbacks through
 * INativeProxy, logs each one, and forwards it to native code through NativeInterface. Every
 * callback starts a new thread for its native call, so it returns without waiting for native code
 * to finish. Purchase and restore outcomes all go to nativeInAppPurchaseResult with a status
 * string such as "purchased" or "restore_failed". Product-listing events go to
 * nativeAvailableProductsStatus with one of the five codes below. The threads are not ordered
 * against each other, so native code can see calls in a different order than they were made.
 */
package com.lanmenix.RSEngine;

import android.util.Log;

import com.lanmenix.RSEngineJavaBridge.INativeProxy;

public class RSEngineNativeProxy implements INativeProxy{
	
	private static String TAG = RSEngineNativeProxy.class.getSimpleName();
	
	/**
	 * Status codes sent as the first argument of nativeAvailableProductsStatus; each listing
	 * callback below sends exactly one of them.
	 */
	private int IAP_REQUEST_PRODUCTS_BEGIN = 0; //0
	private int IAP_REQUEST_PRODUCTS_INVALID_PRODUCT = 1; //1
	private int IAP_REQUEST_PRODUCTS_AVAILABLE = 2; //2
	private int IAP_REQUEST_PRODUCTS_END = 3; //3
	private int IAP_REQUEST_PRODUCTS_FAILED = 4; //4
	
	
	@Override
	public void onPurchaseSucceded (final String product) {
		Log.i(TAG, "onPurchaseSucceded. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	// The third argument carries error text; only the failure paths below fill it, and
		    	// it is null here.
		    	NativeInterface.nativeInAppPurchaseResult(product, "purchased",null);
			}			
			}).start();
	}
	@Override
	public void onPurchaseFailed (final String product, final String result){
		Log.i(TAG, "onPurchaseFailed. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	// The failure reason from the store is passed as the third argument, next to the
		    	// product and the "failed" status.
		    	NativeInterface.nativeInAppPurchaseResult(product, "failed",result);
			}			
			}).start();
	}
	@Override
	public void onPurchaseCancelled (final String product)
	{
		Log.i(TAG, "onPurchaseCancelled. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	NativeInterface.nativeInAppPurchaseResult(product, "cancelled",null);
			}			
			}).start();
	}
	@Override
	public void onPurchaseRestored(final String product)
	{
		Log.i(TAG, "onPurchaseRestored. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	NativeInterface.nativeInAppPurchaseResult(product, "restored",null);
			}			
			}).start();
	}
	@Override
	public void onRestorePurchasesFailed(final String result)
	{
		Log.i(TAG, "onRestorePurchasesFailed. result=" + result);
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	// A restore outcome is not tied to one product, so the product argument is null
		    	// and the reason goes in the third slot.
		    	NativeInterface.nativeInAppPurchaseResult(null, "restore_failed",result);
			}			
			}).start();
	}
	@Override
	public void onRestorePurchasesFinished()
	{
		Log.i(TAG, "onRestorePurchasesFinished.");
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	NativeInterface.nativeInAppPurchaseResult(null, "restore_finished",null);
			}			
			}).start();
	}
	@Override
	public void onPurchaseConsumed(final String product)
	{
		Log.i(TAG, "onPurchaseConsumed. product=" + product);
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	NativeInterface.nativeInAppPurchaseResult(product, "consumed",null);
			}			
			}).start();
	}
	@Override
	public void onAvailableProductsBegin()
	{
		Log.i(TAG, "onAvailableProductsBegin");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The marker events send null for every text slot and 0 for the price.
				NativeInterface.nativeAvailableProductsStatus(IAP_REQUEST_PRODUCTS_BEGIN, null, null,null,null, 0);
			}			
			}).start();
	}
	@Override
	public void onInvalidProduct (final String product)
	{
    	Log.i(TAG, "onInvalidProduct: "+product);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the product slot is filled; title, description and formatted price stay
				// null and the price is 0.
				NativeInterface.nativeAvailableProductsStatus(IAP_REQUEST_PRODUCTS_INVALID_PRODUCT, product, null,null,null, 0);
			}			
			}).start();
	}
	@Override
	public void onAvailableProduct(final String product, final String title, final String description, final String formattedPrice, final float price)
	{
		Log.i(TAG, String.format("onAvailableProduct: %s %s %s %s %f", product,title,description,formattedPrice,price));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The float price is passed along with the formatted price string; for example,
				// 0.99 and its display text arrive together.
				NativeInterface.nativeAvailableProductsStatus(IAP_REQUEST_PRODUCTS_AVAILABLE, product, title, description,formattedPrice, price);
			}			
			}).start();
	}
	@Override
	public void onAvailableProductsEnd()
	{
		Log.i(TAG, "onAvailableProductsEnd");
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeAvailableProductsStatus(IAP_REQUEST_PRODUCTS_END, null, null,null,null, 0);
			}			
			}).start();
	}
	@Override
	public void onAvailableProductsFailed(final String error, final String description)
	{
		Log.i(TAG, String.format("onAvailableProductsFailed: %s %s",error,description));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failure reuses the title and description slots to carry the error and its
				// description, and leaves the product slot null.
				NativeInterface.nativeAvailableProductsStatus(IAP_REQUEST_PRODUCTS_FAILED, null, error,description,null, 0);
			}			
			}).start();
	}

	@Override
	public void onGameCenterRank(final boolean success, final String category, final String player, final long score, final int rank)
	{
		Log.i(TAG,"onGameCenterRank. success="+success+" category="+category+" player="+player+" score="+score+" rank="+rank );
		new Thread(new Runnable() {
			@Override
			public void run() {
				// All five values are forwarded unchanged, including the success flag, so native
				// code must check it before trusting the score and rank.
				NativeInterface.nativeGameCenterRankCallback(success, category, player, score, rank);
			}			
			}).start();		
	}

	
}
