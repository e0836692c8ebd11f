// Stand-in for the Chartboost ad SDK: one shared object keeping the app's keys, its activity and session, the cached interstitials and more-apps page, and the page it shows until back press closes it. Nothing is fetched or drawn.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	public static final String DEFAULT_LOCATION = "Default";
	public static final String MORE_APPS = "more apps";

	private static Chartboost shared;

	public Activity activity;
	public String appId;
	public String appSignature;
	public boolean started;
	public boolean sessionStarted;
	public final Set<String> cachedInterstitials = new HashSet<String>();
	public boolean moreAppsCached;
	public String shown;

	public static Chartboost sharedChartboost() {
		if (shared == null)
			shared = new Chartboost();
		return shared;
	}

	/**
	 * The delegate is ignored, whereas the real SDK reports ad events such as a dismissed
	 * interstitial to it.
	 */
	public void onCreate(Activity a, String appId, String appSignature, Object delegate) {
		activity = a;
		this.appId = appId;
		this.appSignature = appSignature;
	}

	public void onStart(Activity a) {
		activity = a;
		started = true;
	}

	public void onStop(Activity a) {
		started = false;
	}

	public void onDestroy(Activity a) {
		activity = null;
		shown = null;
	}

	public void startSession() {
		sessionStarted = true;
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location) {
		cachedInterstitials.add(location);
	}

	public void showInterstitial() {
		showInterstitial(DEFAULT_LOCATION);
	}

	public void showInterstitial(String location) {
		cachedInterstitials.remove(location);
		shown = location;
	}

	public void cacheMoreApps() {
		moreAppsCached = true;
	}

	public void showMoreApps() {
		moreAppsCached = false;
		shown = MORE_APPS;
	}

	public boolean onBackPressed() {
		if (shown == null)
			return false;
		shown = null;
		return true;
	}
}
