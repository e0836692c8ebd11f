/*
 * Runs RSUtils, the object handed out by NativeInterface.GetRSUtilsObject, in a Robolectric
 * RSEngineActivity and reads what the SDK classes recorded through their public fields. It covers
 * the three-tab promo window, Flurry event logging, Chartboost, W3i and the kept ad-network
 * objects. setUp wipes the leftover statics before it builds the activity, so GetRSUtilsObject
 * makes a new RSUtils for this test's activity. Promo tests open PromoActivity from the intent
 * RSUtils starts, then build each tab's page by hand and list it in pages for tearDown.
 */
package com.lanmenix.RSUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineActivity;
import com.w3i.advertiser.W3iConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RSUtilsTest {
	private static final String SITE = "http://gamestudio.example/ios/promo/android/";

	/**
	 * JUnit sets this when it creates the test object, which happens before setUp changes the
	 * default, so it holds the locale that tearDown must restore.
	 */
	private final Locale locale = Locale.getDefault();
	private ActivityController<RSEngineActivity> controller;
	private RSEngineActivity activity;
	private RSUtils rsu;
	private static final List<PromoWebViewClass> pages = new ArrayList<PromoWebViewClass>();

	@Before
	public void setUp() throws Exception {
		// The RSUtils object, the shared Chartboost and the services' records outlive a test.
		clearStatic(NativeInterface.class, "rsUtils");
		clearStatic(Chartboost.class, "shared");
		FlurryAgent.sessionContext = null;
		FlurryAgent.events.clear();
		FlurryAgent.eventParams.clear();
		W3iConnect.reportedAppRuns.clear();
		controller = Robolectric.buildActivity(RSEngineActivity.class).setup();
		activity = controller.get();
		Locale.setDefault(Locale.GERMANY);
		rsu = NativeInterface.GetRSUtilsObject();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// Stops the pages' 30-second timers so that none fires in a later test.
		for (PromoWebViewClass page : pages)
			page.onPageSuccess();
		pages.clear();
	}

	/**
	 * Passing a null target to Field.set writes a static field; getDeclaredField sees only the
	 * class itself, so a missing or inherited name throws and fails setUp.
	 */
	private static void clearStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * RSUtilsPromoOpen only starts PromoActivity, so the helper takes that intent off the queue
	 * and builds the activity from it.
	 */
	private PromoActivity openPromo() {
		rsu.RSUtilsPromoOpen("de");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PromoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PromoActivity.class, intent).setup().get();
	}

	// Robolectric's TabHost keeps the tab specs and starts no tab: a test starts the tab's activity from its intent.
	private static TabHost.TabSpec spec(PromoActivity promo, int index) {
		// Tags count from 1: index 0 looks up tab1, and index 3 looks up tab4, which stays null
		// with three tabs.
		return shadowOf(promo.getTabHost()).getSpecByTag("tab" + (index + 1));
	}

	private static PromoWebViewClass tab(PromoActivity promo, int index) throws Exception {
		Intent intent = shadowOf(spec(promo, index)).getContentAsIntent();
		Class<? extends PromoWebViewClass> page = Class.forName(intent.getComponent().getClassName()).asSubclass(PromoWebViewClass.class);
		PromoWebViewClass started = Robolectric.buildActivity(page, intent).setup().get();
		pages.add(started);
		return started;
	}

	/**
	 * Gives the resource id of the drawable the tab's StateListDrawable picks for the given
	 * states; no states gives the plain icon, and state_selected gives the active one.
	 */
	private static int icon(TabHost.TabSpec spec, int... state) {
		StateListDrawable icons = (StateListDrawable) shadowOf(spec).getIndicatorIcon();
		return shadowOf(shadowOf(icons).getDrawableForState(state)).getCreatedFromResId();
	}

	private void assertBrowserOpened(String url) {
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(url), browser.getData());
	}

	@Test
	public void promoOpensThreeTabsEachLoadingItsPageInTheLanguage() throws Exception {
		PromoActivity promo = openPromo();
		String[] pages = {"news", "index", "support"};
		int[][] icons = {{R.drawable.news_hdpi, R.drawable.news_active_hdpi}, {R.drawable.games_hdpi, R.drawable.games_active_hdpi},
				{R.drawable.support_hdpi, R.drawable.support_active_hdpi}};
		for (int i = 0; i < 3; i++) {
			assertEquals(icons[i][0], icon(spec(promo, i)));
			assertEquals(icons[i][1], icon(spec(promo, i), android.R.attr.state_selected));
			// For i = 0 and language de, this is SITE + news.de.html; the other two tabs load
			// index and support.
			assertEquals(SITE + pages[i] + ".de.html", shadowOf(tab(promo, i).pageWebView).getLastLoadedUrl());
		}
		assertNull(spec(promo, 3));
	}

	@Test
	public void loadErrorShowsTheTabsTimeOutTextAndRetryReloadsThePage() throws Exception {
		PromoActivity promo = openPromo();
		int[] texts = {R.string.timeout_string_news_1, R.string.timeout_string_games_1, R.string.timeout_string};
		for (int i = 0; i < 3; i++) {
			PromoWebViewClass page = tab(promo, i);
			WebView web = page.pageWebView;
			String url = shadowOf(web).getLastLoadedUrl();
			// Without this, the last loaded URL would already equal url, and the check after the
			// retry would pass even if nothing reloaded.
			web.loadUrl("about:blank"); // where the failed load left the view
			shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", url);
			// On error the WebView leaves the layout and a per-tab text is shown: news and games
			// have their own strings, and support gets the general one.
			assertNull(page.findViewById(R.id.newswebview));
			assertEquals(page.getString(texts[i]), ((TextView) page.findViewById(R.id.newTimeOutText)).getText().toString());

			page.findViewById(R.id.timeoutRetryButton).performClick();
			// The retry puts back the same WebView object and reloads the remembered URL in it.
			assertSame(web, page.findViewById(R.id.newswebview));
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void webClientEndsTheWaitOnLoadCompleteAndOpensOutsideLinksInTheBrowser() throws Exception {
		PromoWebViewClass page = tab(openPromo(), 0);
		WebView web = page.pageWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The loadcomplete address is a signal, not a page: the client consumes it, hides the
		// progress bar found inside the WebView and stops the time-out, so a second cancel()
		// returns false.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://gamestudio.example/loadcomplete"));
		assertEquals(View.INVISIBLE, web.findViewById(R.id.progressBar).getVisibility());
		assertFalse("time-out already cancelled", page.timeOutTask.cancel());

		// A short link, a store link and a studio page outside SITE all return true and start a
		// browser; a page under SITE returns false and starts nothing.
		for (String url : new String[] {"http://app.lk/abc", "https://play.google.com/store/apps/details?id=x",
				"http://gamestudio.example/news/42"}) {
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			assertBrowserOpened(url);
		}
		assertFalse(client.shouldOverrideUrlLoading(web, SITE + "index.de.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void subscribeOpensTheSubscribersPageInTheBrowser() {
		rsu.RSUtilsPromoSubscribeOpen("ru");
		assertBrowserOpened("http://gamestudio.example/mobile-subscribers.php?source=android");
	}

	@Test
	public void flurryEventsAreSentOnlyBetweenInitAndStop() {
		rsu.RSUtilsPromoLogEvent("early", null, null);
		rsu.RSUtilsPromoInit("FLURRY-KEY");
		assertSame(activity, FlurryAgent.sessionContext);
		assertEquals("FLURRY-KEY", FlurryAgent.apiKey);
		// Parameters go by position: one value gives {param1=3}, two give param1 and param2, and
		// none leaves null in eventParams at index 2.
		rsu.RSUtilsPromoLogEvent("level", "3", null);
		rsu.RSUtilsPromoLogEvent("purchase", "coins_100", "shop");
		rsu.RSUtilsPromoLogEvent("open", null, null);

		// Stopping the activity ends the Flurry session; the late event is then dropped, so only
		// the three events between init and stop are recorded.
		controller.pause().stop();
		assertNull(FlurryAgent.sessionContext);
		rsu.RSUtilsPromoLogEvent("late", null, null);
		assertEquals(Arrays.asList("level", "purchase", "open"), FlurryAgent.events);
		assertEquals(Collections.singletonMap("param1", "3"), FlurryAgent.eventParams.get(0));
		Map<String, String> both = new HashMap<String, String>();
		both.put("param1", "coins_100");
		both.put("param2", "shop");
		assertEquals(both, FlurryAgent.eventParams.get(1));
		assertNull(FlurryAgent.eventParams.get(2));
	}

	@Test
	public void chartboostActsOnlyAfterInitAndItsPageTakesTheBackPress() {
		Chartboost cb = Chartboost.sharedChartboost();
		rsu.RSUtilsChartboostCacheInterstitial("start");
		rsu.RSUtilsChartboostShowMoreApps();
		assertTrue(cb.cachedInterstitials.isEmpty());
		assertNull(cb.shown);

		rsu.RSUtilsChartboostInit("app-id", "app-sig");
		assertEquals("app-id", cb.appId);
		assertEquals("app-sig", cb.appSignature);
		assertSame(activity, cb.activity);
		assertTrue(cb.started && cb.sessionStarted);
		// A null location is cached as DEFAULT_LOCATION, so the set ends as {Default, level}.
		rsu.RSUtilsChartboostCacheInterstitial(null);
		rsu.RSUtilsChartboostCacheInterstitial("level");
		rsu.RSUtilsChartboostCacheMoreApps();
		assertEquals(new HashSet<String>(Arrays.asList(Chartboost.DEFAULT_LOCATION, "level")), cb.cachedInterstitials);
		assertTrue(cb.moreAppsCached);

		rsu.RSUtilsChartboostShowInterstitial("level");
		assertEquals("level", cb.shown);
		// The back press goes to Chartboost first and closes a shown page while the activity keeps
		// running; only when nothing is shown does it reach the activity, which then finishes.
		activity.onBackPressed();
		assertNull(cb.shown);
		rsu.RSUtilsChartboostShowMoreApps();
		assertEquals(Chartboost.MORE_APPS, cb.shown);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void w3iReportsTheAppRunWithTheParsedId() {
		rsu.RSUtilsW3iConnect("4021");
		assertEquals(Arrays.asList(4021), W3iConnect.reportedAppRuns);
	}

	@Test
	public void adNetworkObjectsAreKeptAndFollowTheCurrentActivity() {
		RSUtilsTapjoy tapjoy = rsu.getTapjoyObject();
		// After a second activity is built, GetRSUtilsObject still returns the same Tapjoy object,
		// and every ad-network object's activity field points to the newest activity.
		RSEngineActivity next = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		RSUtils again = NativeInterface.GetRSUtilsObject();
		assertSame(tapjoy, again.getTapjoyObject());
		assertSame(next, tapjoy.activity);
		assertSame(next, again.getAdXObject().activity);
		assertSame(next, again.getGameHousePromotionObject().activity);
		assertSame(next, again.getPocketChangeObject().activity);
		assertSame(next, again.getMopubBannerObject().activity);
		assertSame(next, again.getMopubInterstitialObject().activity);
	}
}
