/*
 * Bridges a host game to the promo screens and to third-party services. It keeps one static
 * Activity that other classes, including PromoWebClient, use to start intents. It wraps Flurry
 * analytics and Chartboost ads behind simple calls and hands out lazily created helper objects for
 * other ad services. setActivity must be called before the other methods, and onStart, onStop,
 * onDestroy and onBackPressed have to be called from the matching lifecycle callbacks of that
 * activity.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.w3i.advertiser.W3iConnect;

import java.util.HashMap;
import java.util.Map;

public class RSUtils {
	private String TAG = "RSUtils";
	
	private boolean FlurryActive = false;
	
	private RSUtilsTapjoy tapjoy = null;
	private RSUtilsAdX adX = null;
	private RSUtilsGameHousePromotion ghp = null;
	private RSUtilsPocketChange pocketChange = null;
	private RSUtilsMopubBanner mopubBanner = null;
	private RSUtilsMopubInterstitial mopubInterstitial = null;
	
	private Chartboost chartboost = null;
	
	/**
	 * Because this is static, every RSUtils instance and PromoWebClient share the same activity,
	 * and constructing a new RSUtils resets it to null.
	 */
	static Activity activity;

	public RSUtils() {
		activity = null;
	}

	public void setActivity(Activity a) { activity = a; }
	
	public void RSUtilsPromoOpen(String language) {

		Intent i = new Intent(activity, PromoActivity.class);
		activity.startActivity(i);
	}
	
	public void RSUtilsPromoSubscribeOpen(String language) {
		
		String urlToLoad;
		if (language.equalsIgnoreCase("ru"))
			urlToLoad = "http://gamestudio.example/mobile-subscribers.php?source=android";
		else    
			urlToLoad = "http://gamestudio.example/mobile-subscribers.php?source=android";

		
		// Create the Intent object
		Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse(urlToLoad));
		
		// Fire the intent to open the default web browser
		activity.startActivity(browserIntent);
	}
	
	public void RSUtilsPromoInit(String FlurryID) {

		Log.i(TAG, "RSUtilsPromoInit");
		// Starts a session only once. A null ID, a missing activity or an already active session
		// leaves the state unchanged. onStop clears FlurryActive, so a later call can start a new
		// session.
		if (FlurryID != null && activity != null && !FlurryActive) {
			FlurryAgent.onStartSession(activity, FlurryID);
			FlurryActive = true;
			Log.i(TAG, "RSUtilsPromoInit: FlurryAgent session started. id=" + FlurryID);
		} else {
			Log.i(TAG, "RSUtilsPromoInit: FlurryAgent not started");
		}
	}
	
	public void RSUtilsPromoLogEvent(String Event, String param1, String param2) {
		
		// Events sent before RSUtilsPromoInit or after onStop are only written to the local log.
		if (FlurryActive) {
			String logMsg = "RSUtilsPromoLogEvent: ";
			
			if (Event != null)
				logMsg += Event + " ";
			if (param1 != null)
				logMsg += param1 + " ";
			if (param2 != null)
				logMsg += param2 + " ";
			Log.i(TAG, logMsg);

			if (Event != null) {
				// Only non-null parameters go into the map; for example, param1 "x" with a null
				// param2 sends the event with just param1=x. A null Event sends nothing to Flurry.
				if ((param1 != null) || (param2 != null)) {
					Map<String, String> mapParam = new HashMap<String, String>();
					
					if (param1 != null)
						mapParam.put("param1", param1);
					if (param2 != null)
						mapParam.put("param2", param2);
					
					FlurryAgent.logEvent(Event, mapParam);
				} else {
					FlurryAgent.logEvent(Event);
				}
			}
		} else {
			Log.i(TAG, "RSUtilsPromoLogEvent: FlurryAgent not initialized!");
		}
	}
	

	public void RSUtilsChartboostInit(final String appId, final String appSignature) {
		
		Log.i(TAG, "RSUtilsChartboostInit");
		// The work is posted to the UI thread, so chartboost is set only some time after this
		// returns. Cache and show calls made before then are skipped by their null checks.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				chartboost = Chartboost.sharedChartboost();
				
				String strApp = new String(appId);
				String strSignature = new String(appSignature);
	
				chartboost.onCreate(activity, strApp, strSignature, null);
				chartboost.onStart(activity);
				chartboost.startSession();
				
				Log.i(TAG, "RSUtilsChartboostInit-startSession: " + strApp);
			}
		});
		
	}

	public void RSUtilsChartboostCacheInterstitial(final String locationId) {
		
		Log.i(TAG, "RSUtilsChartboostCacheInterstitial");
		if (chartboost != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A null locationId falls back to the overload that takes no location.
					if (locationId != null) {
						chartboost.cacheInterstitial(locationId);
						Log.i(TAG, "RSUtilsChartboostCacheInterstitial-cacheInterstitial(" + locationId + ")");
					} else {
						chartboost.cacheInterstitial();
						Log.i(TAG, "RSUtilsChartboostCacheInterstitial-cacheInterstitial()");
					}
				}
			});
	}
	
	public void RSUtilsChartboostShowInterstitial(final String locationId) {

		Log.i(TAG, "RSUtilsChartboostShowInterstitial");
		if (chartboost != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (locationId != null) {
						chartboost.showInterstitial(locationId);
						Log.i(TAG, "RSUtilsChartboostShowInterstitial-showInterstitial(" + locationId + ")");
					} else {
						chartboost.showInterstitial();
						Log.i(TAG, "RSUtilsChartboostShowInterstitial-showInterstitial()");
					}
				}
			});
	}
	
	public void RSUtilsChartboostCacheMoreApps() {
		
		Log.i(TAG, "RSUtilsChartboostCacheMoreApps");
		if (chartboost != null)
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					chartboost.cacheMoreApps();
					Log.i(TAG, "RSUtilsChartboostCacheMoreApps-cacheMoreApps()");
				}
			});
	}
	
	public void RSUtilsChartboostShowMoreApps() {

		Log.i(TAG, "RSUtilsChartboostShowMoreApps");
		if (chartboost != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					chartboost.showMoreApps();
					Log.i(TAG, "RSUtilsChartboostShowMoreApps-showMoreApps");
				}
			});	
	}
	
	public void RSUtilsW3iConnect(String W3i_id) {
		
		Log.i(TAG, "RSUtilsW3iConnect");
		W3iConnect W3i = new W3iConnect(activity, true);
		// The ID arrives as text and must parse as a decimal int; otherwise parseInt throws
		// NumberFormatException before appWasRun is called.
		int id = Integer.parseInt(W3i_id);
		W3i.appWasRun(id);

		Log.i(TAG, "RSUtilsW3iConnect-appWasRun(" + Integer.toString(id) + ")");
	}

	public void onStart() {		
		
		if (chartboost != null) chartboost.onStart(activity);
		
	}
	
	public void onStop() {		

		if (FlurryActive) {
			
			// Ends the session opened in RSUtilsPromoInit and clears the flag, so later events are
			// only logged locally until init runs again.
			FlurryAgent.onEndSession(activity);
			FlurryActive = false;
		}

		if (chartboost != null) chartboost.onStop(activity);
		
	}
	
	public void onDestroy() {
		
		if (chartboost != null) chartboost.onDestroy(activity);
	}
	
	public boolean onBackPressed() {
	
		// Returns true only when Chartboost reports that it handled the back press; false tells
		// the caller to handle it.
		if (chartboost != null)
			if (chartboost.onBackPressed())
				return true;
			else
				return false;
		else
			return false;
	}
	
	/**
	 * Each getter creates its helper once and reuses it, but passes the current activity again on
	 * every call, so the helper follows any later setActivity.
	 */
	public RSUtilsTapjoy getTapjoyObject() {

		if (tapjoy == null)
			tapjoy = new RSUtilsTapjoy();
		
		tapjoy.setActivity(activity);
		
		return tapjoy;		
	}
	
	public RSUtilsAdX getAdXObject() {
		
		if (adX == null)
			adX = new RSUtilsAdX();
		
		adX.setActivity(activity);
		
		return adX;		
	}
	
	public RSUtilsGameHousePromotion getGameHousePromotionObject() {
		
		if (ghp == null)
			ghp = new RSUtilsGameHousePromotion();
		
		ghp.setActivity(activity);
		
		return ghp;		
	}

	public RSUtilsPocketChange getPocketChangeObject() {
		
		if (pocketChange == null)
			pocketChange = new RSUtilsPocketChange();
		
		pocketChange.setActivity(activity);
		
		return pocketChange;		
	}

	public RSUtilsMopubBanner getMopubBannerObject() {
		
		if (mopubBanner == null)
			mopubBanner = new RSUtilsMopubBanner();
		
		mopubBanner.setActivity(activity);
		
		return mopubBanner;		
	}

	public RSUtilsMopubInterstitial getMopubInterstitialObject() {
		
		if (mopubInterstitial == null)
			mopubInterstitial = new RSUtilsMopubInterstitial();
		
		mopubInterstitial.setActivity(activity);
		
		return mopubInterstitial;		
	}
}
