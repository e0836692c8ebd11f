/*
 * Exercises the static NativeInterface bridge under Robolectric. After an RSEngineActivity is set
 * up, calls made from the test reach the engine as calls recorded by ShadowNativeInterface, which
 * the tests compare in their toString form. HTTP tests run a loopback HttpServer from serve that
 * logs each request into seen and answers by path. Those requests finish off the main thread, so
 * results are gathered by calls, which alternates looper idles with timed waits. start clears the
 * recorded calls after setup so each test sees only its own.
 */
package com.lanmenix.RSEngine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nativeengine.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
	/**
	 * Null in tests that never call serve. When set, it is stopped after each test so its port and
	 * threads are released.
	 */
	private HttpServer server;
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The /slow handler waits on this latch. Only httpRequestsWaitOffTheUiThread counts it down;
	 * in other tests /slow is not used.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling before clearing runs the tasks posted during setup, so their engine calls don't leak
	 * into the test's assertions.
	 */
	private static RSEngineActivity start() {
		RSEngineActivity a = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		idle();
		ShadowNativeInterface.clear();
		return a;
	}

	/** Runs the main looper until count calls of that name arrived (10 s at most); returns them. */
	private static List<ShadowNativeInterface.Call> calls(String name, int count) throws InterruptedException {
		List<ShadowNativeInterface.Call> got = new ArrayList<ShadowNativeInterface.Call>();
		// Each round idles the looper, then fetches all calls of that name again with a 50 ms
		// wait. If fewer than count arrive in time, the short list is returned and the assertion
		// shows what came.
		for (int i = 0; i < 200 && got.size() < count; i++) {
			idle();
			got = ShadowNativeInterface.await(name, count, 50);
		}
		return got;
	}

	/**
	 * Turns the calls into strings so a whole sequence can be compared with one list.
	 */
	private static List<String> engine(String name, int count) throws InterruptedException {
		List<String> out = new ArrayList<String>();
		for (ShadowNativeInterface.Call c : calls(name, count))
			out.add(c.toString());
		return out;
	}

	/**
	 * Loopback server: records "METHOD X-Game body", answers "answer METHOD", 404 on /missing, 204
	 * without a body on /empty, and holds /slow until released (5 s at most).
	 */
	private String serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back at the end to build the base
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// The body is read for every verb, so a GET with no body is logged with a trailing
			// space, and a missing X-Game header is logged as "null".
			seen.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Game") + " " + new String(x.getRequestBody().readAllBytes(), UTF_8));
			String path = x.getRequestURI().getPath();
			if (path.equals("/empty")) {
				// A length of -1 sends 204 with no body at all. The handler returns before any
				// /slow wait.
				x.sendResponseHeaders(204, -1);
				x.close();
				return;
			}
			// An interrupt only ends the wait early; the reply is sent either way.
			try {
				if (path.equals("/slow"))
					release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] out = ("answer " + x.getRequestMethod()).getBytes(UTF_8);
			// /missing still carries a body, so the tests show that the bridge drops the body of a
			// non-200 reply.
			x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void startDrivesRendererAndLifecycleToEngine() {
		// The controller is kept so the activity can be paused and resumed later in the test.
		ActivityController<RSEngineActivity> controller = Robolectric.buildActivity(RSEngineActivity.class).setup();
		RSEngineActivity a = controller.get();
		idle();
		ShadowNativeInterface.clear();
		a.StoreResourcePackageInfo(-1, null, 0, 0);
		// The containers reach the engine only once the surface is created, before nativeInit. The
		// one stored with index 7 is reported with index 0.
		a.StoreResourcePackageInfo(7, "/obb/main.obb", 16, 100);
		RSEngineRenderer renderer = ((RSEngineSurface) a.getGameView()).getRender();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		// Pausing and resuming must show up after the render calls, as nativePause then
		// nativeResume.
		controller.pause().resume();
		List<String> got = new ArrayList<String>();
		for (ShadowNativeInterface.Call c : ShadowNativeInterface.calls())
			got.add(c.toString());
		assertEquals(Arrays.asList(
				"nativeAddResourceContainer(index=-1, containerFileName=null, startOffset=0, size=0)",
				"nativeAddResourceContainer(index=0, containerFileName=/obb/main.obb, startOffset=16, size=100)",
				"nativeInit(cachesDir=" + a.getCacheDir().getAbsolutePath() + ")",
				"nativeResize(w=800, h=480)", "nativeRender()", "nativePause()", "nativeResume()"), got);
	}

	@Test
	@Config(qualifiers = "de-w400dp-h700dp-xhdpi")
	public void deviceFacts() throws Exception {
		RSEngineActivity a = start();
		assertEquals(a.getCacheDir().getAbsolutePath(), NativeInterface.GetCachesPath());
		assertEquals(a.getCacheDir().getAbsolutePath(), NativeInterface.GetTempPath());
		assertEquals(a.getApplicationInfo().dataDir, NativeInterface.GetProfilesPath());
		assertEquals("de", NativeInterface.GetCurrentLanguage());
		assertEquals(320, NativeInterface.getDPI());
		// The height goes in the bits above 16 and the width in the low 16 bits: (1400 << 16) |
		// 800.
		assertEquals((1400L << 16) | 800, NativeInterface.getDeviceResolution());
		String guid = NativeInterface.generateNewGuid();
		assertEquals(guid, UUID.fromString(guid).toString());
		assertNotEquals(guid, NativeInterface.generateNewGuid());

		NativeInterface.VersionInformation v = NativeInterface.getProductVersionInformation();
		assertEquals(a.getPackageName(), v.getProductId());
		assertEquals("RSEngine Game", v.getProductName());
		// The version string is the version name followed by the build number in brackets.
		// getVersion packs major, minor and patch one byte each, so 1.4.2 becomes 0x010402.
		assertEquals("1.4.2[37]", v.getVersionString());
		assertEquals(0x010402, v.getVersion());
		assertEquals(37, v.getBuildNumber());
		// A part that isn't a number, or is missing, counts as 0.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "3.x.5";
		// "3.x.5" gives 3, 0 and 5, so 0x030005.
		assertEquals(0x030005, NativeInterface.getProductVersionInformation().getVersion());

		assertTrue(NativeInterface.checkInternetConnection());
		// With no active network reported, the check must return false.
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(NativeInterface.checkInternetConnection());
	}

	@Test
	public void httpDataRequestSendsVerbHeadersAndBody() throws Exception {
		start();
		String url = serve();
		// The headers are "Name:Value" lines joined by CRLF and split at the first colon, so the
		// server sees X-Game as "rs:1". The lower-case "delete" is sent as DELETE.
		NativeInterface.performHttpDataRequest("GET", url + "/a", "X-Game:rs:1\r\nX-Other:1", null, "g");
		NativeInterface.performHttpDataRequest("POST", url + "/a", null, "score=5".getBytes(UTF_8), "p");
		NativeInterface.performHttpDataRequest("delete", url + "/a", null, null, "d");
		// One idle starts the requests; engine then keeps idling until all three replies arrive.
		idle();
		assertEquals(Arrays.asList(
				"nativeHttpRequestHandler(bSuccess=true, requestId=g, statusCode=200, responseHeaders=null, responseBody=answer GET)",
				"nativeHttpRequestHandler(bSuccess=true, requestId=p, statusCode=200, responseHeaders=null, responseBody=answer POST)",
				"nativeHttpRequestHandler(bSuccess=true, requestId=d, statusCode=200, responseHeaders=null, responseBody=answer DELETE)"),
				engine("nativeHttpRequestHandler", 3));
		// GET and DELETE carry no body, so their records end in a space, and only the first
		// request set X-Game.
		assertEquals(Arrays.asList("GET rs:1 ", "POST null score=5", "DELETE null "), seen);
	}

	@Test
	public void httpRequestsFailOnBadHeaderVerbOrUrlAndNon200() throws Exception {
		start();
		String url = serve();
		// A header line without a colon fails the request before it is sent, with status 0.
		NativeInterface.performHttpDataRequest("GET", url + "/a", "X-Game", null, "h");
		NativeInterface.performHttpDataRequest("GET", url + "/missing", null, null, "m");
		// A 204 reply counts as a failure like any non-200 status, and its status is still
		// reported.
		NativeInterface.performHttpDataRequest("DELETE", url + "/empty", null, null, "e");
		// A request that can't be built: an unsupported verb, or a malformed URL.
		NativeInterface.performHttpDataRequest("PUT", url + "/a", null, null, "put");
		NativeInterface.performHttpDataRequest("GET", "not a url", null, null, "bad");
		NativeInterface.performHttpFileRequest("PUT", url + "/a", "fput");
		NativeInterface.performHttpFileRequest("GET", "not a url", "fbad");
		idle();
		assertEquals(Arrays.asList(
				"nativeHttpRequestHandler(bSuccess=false, requestId=h, statusCode=0, responseHeaders=null, responseBody=null)",
				"nativeHttpRequestHandler(bSuccess=false, requestId=m, statusCode=404, responseHeaders=null, responseBody=null)",
				"nativeHttpRequestHandler(bSuccess=false, requestId=e, statusCode=204, responseHeaders=null, responseBody=null)",
				"nativeHttpRequestHandler(bSuccess=false, requestId=put, statusCode=0, responseHeaders=null, responseBody=null)",
				"nativeHttpRequestHandler(bSuccess=false, requestId=bad, statusCode=0, responseHeaders=null, responseBody=null)",
				"nativeHttpRequestHandler(bSuccess=false, requestId=fput, statusCode=0, responseHeaders=null, responseBody=null)",
				"nativeHttpRequestHandler(bSuccess=false, requestId=fbad, statusCode=0, responseHeaders=null, responseBody=null)"),
				engine("nativeHttpRequestHandler", 7));
		// Only the /missing GET and the /empty DELETE reached the server: the bad header, PUT and
		// malformed URL were refused before sending.
		assertEquals(Arrays.asList("GET null ", "DELETE null "), seen);
	}

	@Test
	public void httpRequestsWaitOffTheUiThread() throws Exception {
		start();
		String url = serve();
		NativeInterface.performHttpDataRequest("GET", url + "/slow", null, null, "d");
		NativeInterface.performHttpFileRequest("GET", url + "/slow", "f");
		idle();
		assertEquals(Collections.emptyList(), ShadowNativeInterface.calls());
		release.countDown();
		assertEquals(2, calls("nativeHttpRequestHandler", 2).size());
	}

	@Test
	public void httpFileRequestSavesBodyInTempFolder() throws Exception {
		start();
		String url = serve();
		NativeInterface.performHttpFileRequest("GET", url + "/f", "f");
		NativeInterface.performHttpFileRequest("GET", url + "/missing", "m");
		NativeInterface.performHttpFileRequest("GET", url + "/empty", "e");
		List<ShadowNativeInterface.Call> got = calls("nativeHttpRequestHandler", 3);
		// A file request reports the saved file's path in the responseHeaders argument and leaves
		// responseBody null.
		File file = new File((String) got.get(0).get("responseHeaders"));
		assertEquals("nativeHttpRequestHandler(bSuccess=true, requestId=f, statusCode=200, responseHeaders=" + file + ", responseBody=null)", got.get(0).toString());
		assertEquals(new File(NativeInterface.GetTempPath()), file.getParentFile());
		assertEquals("answer GET", new String(Files.readAllBytes(file.toPath()), UTF_8));
		assertEquals("nativeHttpRequestHandler(bSuccess=false, requestId=m, statusCode=404, responseHeaders=null, responseBody=null)", got.get(1).toString());
		assertEquals("nativeHttpRequestHandler(bSuccess=false, requestId=e, statusCode=204, responseHeaders=null, responseBody=null)", got.get(2).toString());
	}

	@Test
	public void messageBoxReportsPressedButtonAndCallback() throws Exception {
		start();
		NativeInterface.showMessageBox("Title", "Text", "Yes", "No", "Later", 0x1234567890L);
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(d).isCancelable());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList("nativeMessageBoxCallback(btnId=2, callback=" + 0x1234567890L + ")"), engine("nativeMessageBoxCallback", 1));
	}

	@Test
	public void launchUrlOpensBrowserAndSwallowsFailure() {
		RSEngineActivity a = start();
		NativeInterface.launchUrl("http://example.com/page");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.com/page", i.getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		NativeInterface.launchUrl("nohandler:x");
	}

	@Test
	public void keyboardShowsAndHidesOnGameView() {
		// Showing the keyboard makes the game view focusable, including in touch mode, and shows
		// the soft input; hiding reverses both.
		RSEngineActivity a = start();
		View view = a.getGameView();
		InputMethodManager imm = a.getSystemService(InputMethodManager.class);
		NativeInterface.showKeyboard();
		idle();
		assertTrue(view.isFocusable() && view.isFocusableInTouchMode());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		NativeInterface.hideKeyboard();
		idle();
		assertFalse(view.isFocusable() || view.isFocusableInTouchMode());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
