/*
 * Drives the Facebook calls of NativeInterface against a loopback server that replaces the Graph
 * API through the "facebook.graph.url" property. Each test checks the single
 * nativeGameOnShareDoneResult that a call produces. setUp starts the server and sets the property
 * before setting up an RSEngineActivity and calling facebookInit, so the session that call creates
 * talks to this server. The server stores each request's decoded parameters in received and
 * answers from answers. results idles the main looper between short waits until enough results
 * arrive.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nativeengine.ShadowNativeInterface;
import nativeengine.ShadowNativeInterface.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Facebook requests from NativeInterface to nativeGameOnShareDoneResult, against a loopback Graph server. */
@RunWith(RobolectricTestRunner.class)
public class ShareFacebookTest {
	// "METHOD /path" (with "?after=X" for a later page) -> answer body; an "error" body answers 400.
	// Images (/img/...) are held until released, 5 s at most.
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	/**
	 * Holds one map per request, with "request" set to "METHOD /path". Copy-on-write because
	 * server threads add to it while the test reads.
	 */
	private final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// GET parameters come from the query string; other verbs send them as a form body.
			String query = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
					: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = new HashMap<String, String>();
			if (query != null)
				for (String pair : query.split("&"))
					params.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
			String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			params.put("request", key);
			received.add(params);
			try {
				if (key.startsWith("GET /img/"))
					release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// When a request carries an "after" cursor, the lookup key gets "?after=" and the
			// cursor appended, so a later page can have its own answer.
			String body = answers.get(params.containsKey("after") ? key + "?after=" + params.get("after") : key);
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// No answer gives 404, and a body containing "error" in quotes gives 400.
			exchange.sendResponseHeaders(body == null ? 404 : body.contains("\"error\"") ? 400 : 200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before facebookInit so the session and every later request use the loopback server.
		System.setProperty("facebook.graph.url", base);
		ShadowNativeInterface.clear();
		Robolectric.buildActivity(RSEngineActivity.class).setup();
		NativeInterface.facebookInit("app-1");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs the main looper until count results arrived (10 s at most); returns them. */
	private List<Call> results(int count) throws Exception {
		// The deadline uses the wall clock, 10 s in all, with each await waiting at most 50 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Call> found = ShadowNativeInterface.await("nativeGameOnShareDoneResult", count, 50);
			if (found.size() >= count || System.currentTimeMillis() > end)
				return found;
		}
	}

	/**
	 * Exactly one result is expected, with the list as the failure message. The cancelled argument
	 * is compared with the isError value.
	 */
	private Call onlyResult(String id, boolean success, boolean cancelled, String text) throws Exception {
		List<Call> found = results(1);
		assertEquals(found.toString(), 1, found.size());
		Call call = found.get(0);
		assertEquals("facebook", call.get("network"));
		assertEquals(id, call.get("link"));
		assertEquals(success, call.get("isSuccess"));
		assertEquals(cancelled, call.get("isError"));
		assertEquals(text, call.get("errorDescription"));
		return call;
	}

	private String token() {
		return Session.getActiveSession().getAccessToken();
	}

	@Test
	public void myCredentialsCarryTheSessionToken() throws Exception {
		answers.put("GET /me", "{\"id\":\"7\",\"name\":\"Ann\"}");
		NativeInterface.facebookRequestMyCredentials("c1");
		// Credentials come back as "id":"token":"name", using the token of the open session.
		onlyResult("c1", true, false, "\"7\":\"" + token() + "\":\"Ann\"");
		assertEquals(token(), received.get(0).get("access_token"));
		assertEquals("app-1", Session.getActiveSession().getApplicationId());
	}

	@Test
	public void friendsAreListed() throws Exception {
		answers.put("GET /me/friends", "{\"data\":[{\"id\":\"1\",\"name\":\"Ann\"},{\"id\":\"2\",\"name\":\"Bob\"}]}");
		NativeInterface.facebookRequestFriends("f1");
		onlyResult("f1", true, false, "\"1\":\"Ann\",\"2\":\"Bob\"");
	}

	@Test
	public void friendPictureIsSavedToThePathAndReported() throws Exception {
		// The pics folder does not exist yet; the picture must still be written at this path.
		String path = new File(Files.createTempDirectory("fb").toFile(), "pics/42.png").getPath();
		// The first answer points at an image on the same server, which the bridge then fetches as
		// a second request.
		answers.put("GET /42/picture", "{\"data\":{\"url\":\"" + base + "/img/42.png\"}}");
		answers.put("GET /img/42.png", "PNG-BYTES");
		NativeInterface.facebookRequestFriendPicture("42", path, 50, 60, "p1");
		// The main looper keeps running while the server holds the picture.
		for (int i = 0; i < 1000 && received.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(2, received.size());
		assertTrue(ShadowNativeInterface.await("nativeGameOnShareDoneResult", 1, 0).isEmpty());
		release.countDown();
		onlyResult("p1", true, false, "\"42\":\"" + path + "\"");
		assertEquals("PNG-BYTES", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		assertEquals("50", received.get(0).get("width"));
		assertEquals("false", received.get(0).get("redirect"));
	}

	@Test
	public void checkLikeFollowsPagesUnderTheSameIdAndCancelsWhenNotFound() throws Exception {
		// The first page lacks the id and gives cursor P2. The second page holds "OBJ", and the
		// test expects the request for "obj" to match it after two requests.
		answers.put("GET /me/likes", "{\"data\":[{\"id\":\"other\"}],\"paging\":{\"next\":\"n\",\"cursors\":{\"after\":\"P2\"}}}");
		answers.put("GET /me/likes?after=P2", "{\"data\":[{\"id\":\"OBJ\"}]}");
		NativeInterface.facebookCheckLike("obj", "k1");
		onlyResult("k1", true, false, "obj");
		assertEquals(2, received.size());

		ShadowNativeInterface.clear();
		NativeInterface.facebookCheckLike("missing", "k2");
		// No page holds "missing", so the result is a cancel: not a success, isError true and no
		// text.
		onlyResult("k2", false, true, null);
	}

	@Test
	public void directLikePostsToTheObjectsLikes() throws Exception {
		answers.put("POST /obj/likes", "true");
		NativeInterface.facebookShareLike("obj", false, "l1");
		onlyResult("l1", true, false, "true");
		assertEquals(token(), received.get(0).get("access_token"));
	}

	@Test
	public void feedAsksPublishPermissionFirstThenPosts() throws Exception {
		// No picture is set, so none is posted. The test expects publish_stream on the session
		// after the share, and exactly one server request.
		answers.put("POST /me/feed", "{\"id\":\"1_2\"}");
		ShareFacebookFeed feed = new ShareFacebookFeed();
		feed.appLink = "http://example.com/app";
		feed.appName = "Game";
		feed.postDescription = "I won & more";
		NativeInterface.facebookShareFeed(feed, "d1");
		onlyResult("d1", true, false, "{\"id\":\"1_2\"}");
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
		assertEquals(1, received.size());
		assertEquals("I won & more", received.get(0).get("description"));
		assertEquals("Game", received.get(0).get("name"));
		assertFalse(received.get(0).containsKey("picture"));

		// The second share adds only one more request, and its result is the second one returned.
		NativeInterface.facebookShareFeed(feed, "d2");
		List<Call> found = results(2);
		assertEquals(found.toString(), 2, found.size());
		assertEquals("d2", found.get(1).get("link"));
		assertEquals(2, received.size());
	}

	/**
	 * Idles first so the dialog posted by the call is showing before the latest dialog is read.
	 */
	private WebDialog shownDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (WebDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void requestsDialogConfirmedThenCancelled() throws Exception {
		// The positive button gives a success with no text; the negative button gives a cancel.
		NativeInterface.facebookSendRequestToUsers("Join", "1,2", null, "Title", "r1");
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		onlyResult("r1", true, false, null);

		ShadowNativeInterface.clear();
		NativeInterface.facebookSendRequestToUsers("Join", null, null, null, "r2");
		shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		onlyResult("r2", false, true, null);
	}

	@Test
	public void likeDialogConfirmed() throws Exception {
		NativeInterface.facebookShareLike("obj", true, "ld1");
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		onlyResult("ld1", true, false, null);
	}

	@Test
	public void graphErrorFailsThenLogsOut() throws Exception {
		// The error body gets a 400 reply. Its message becomes the error text with isError false,
		// and the session is closed afterwards.
		answers.put("GET /me", "{\"error\":{\"message\":\"Invalid token\",\"type\":\"OAuthException\",\"code\":190}}");
		NativeInterface.facebookRequestMyCredentials("e1");
		onlyResult("e1", false, false, "Invalid token");
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void logoutClearsTheTokenAndTheNextRequestLogsInAgain() throws Exception {
		// After logout the next request opens a new session. Its token differs from the first, and
		// the second request carries it.
		answers.put("GET /me", "{\"id\":\"7\"}");
		NativeInterface.facebookRequestMyCredentials("c1");
		onlyResult("c1", true, false, "\"7\":\"" + token() + "\"");
		String first = token();
		NativeInterface.facebookLogout();
		assertFalse(Session.getActiveSession().isOpened());

		ShadowNativeInterface.clear();
		NativeInterface.facebookRequestMyCredentials("c2");
		onlyResult("c2", true, false, "\"7\":\"" + token() + "\"");
		assertNotEquals(first, token());
		assertEquals(token(), received.get(1).get("access_token"));
	}
}
