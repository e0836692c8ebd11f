// Stand-in for the native game engine: a Robolectric shadow of NativeInterface's native methods.
// It records every call in order with its arguments and prints each; it computes and answers nothing.
package nativeengine;

import com.lanmenix.RSEngine.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each shadowed native method passes its arguments to record as alternating name and value pairs,
 * and record appends the resulting Call to one static list under that list's lock and wakes any
 * thread waiting in await. The await method rescans the whole list for calls of the given name
 * each time it wakes, and returns when it has count of them or the deadline passes, so it can
 * return fewer than count. The calls stay in the list across tests until clear is called.
 */
@Implements(value = NativeInterface.class, isInAndroidSdk = false)
public class ShadowNativeInterface {

	/** One native call: its name and its arguments under the declared parameter names. */
	public static class Call {
		public final String name;
		public final Map<String, Object> args = new LinkedHashMap<String, Object>();

		Call(String name, Object[] namesAndValues) {
			this.name = name;
			for (int i = 0; i < namesAndValues.length; i += 2)
				args.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}

		public Object get(String param) {
			return args.get(param);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (Map.Entry<String, Object> e : args.entrySet()) {
				if (sb.charAt(sb.length() - 1) != '(')
					sb.append(", ");
				Object v = e.getValue();
				sb.append(e.getKey()).append('=').append(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v);
			}
			return sb.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	private static void record(String name, Object... namesAndValues) {
		Call call = new Call(name, namesAndValues);
		synchronized (calls) {
			calls.add(call);
			calls.notifyAll();
		}
		System.out.println("engine: " + call);
	}

	/** The calls received so far, in order. */
	public static List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	public static void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}

	/** Waits up to timeoutMillis until count calls of that name have arrived, and returns those received. */
	public static List<Call> await(String name, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (calls) {
			while (true) {
				List<Call> found = new ArrayList<Call>();
				for (Call c : calls)
					if (c.name.equals(name))
						found.add(c);
				long left = end - System.currentTimeMillis();
				if (found.size() >= count || left <= 0)
					return found;
				calls.wait(left);
			}
		}
	}

	@Implementation
	protected static void nativeInit(String cachesDir) {
		record("nativeInit", "cachesDir", cachesDir);
	}

	@Implementation
	protected static void nativeResize(int w, int h) {
		record("nativeResize", "w", w, "h", h);
	}

	@Implementation
	protected static void nativeRender() {
		record("nativeRender");
	}

	@Implementation
	protected static void nativeTouch(int ptId, int action, int x, int y, boolean bMouse) {
		record("nativeTouch", "ptId", ptId, "action", action, "x", x, "y", y, "bMouse", bMouse);
	}

	@Implementation
	protected static void nativeKey(int code, boolean bDown) {
		record("nativeKey", "code", code, "bDown", bDown);
	}

	@Implementation
	protected static void nativeCharacter(char character) {
		record("nativeCharacter", "character", character);
	}

	@Implementation
	protected static void nativeMessageBoxCallback(int btnId, long callback) {
		record("nativeMessageBoxCallback", "btnId", btnId, "callback", callback);
	}

	@Implementation
	protected static void nativeHttpRequestHandler(boolean bSuccess, String requestId, int statusCode, String responseHeaders, byte[] responseBody) {
		record("nativeHttpRequestHandler", "bSuccess", bSuccess, "requestId", requestId, "statusCode", statusCode, "responseHeaders", responseHeaders, "responseBody", responseBody);
	}

	@Implementation
	protected static void nativeComposingText(String composingText) {
		record("nativeComposingText", "composingText", composingText);
	}

	@Implementation
	protected static void nativeGameOnShareDoneResult(String network, String link, boolean isSuccess, boolean isError, String errorDescription) {
		record("nativeGameOnShareDoneResult", "network", network, "link", link, "isSuccess", isSuccess, "isError", isError, "errorDescription", errorDescription);
	}

	@Implementation
	protected static void nativeAvailableProductsStatus(int status, String product_id, String description, String marketingDescription, String currencyCode, float price) {
		record("nativeAvailableProductsStatus", "status", status, "product_id", product_id, "description", description, "marketingDescription", marketingDescription, "currencyCode", currencyCode, "price", price);
	}

	@Implementation
	protected static void nativeGameCenterRankCallback(boolean bOk, String leaderBoardName, String playerName, long rankValue, int postHash) {
		record("nativeGameCenterRankCallback", "bOk", bOk, "leaderBoardName", leaderBoardName, "playerName", playerName, "rankValue", rankValue, "postHash", postHash);
	}

	@Implementation
	protected static void nativeAddResourceContainer(int index, String containerFileName, int startOffset, int size) {
		record("nativeAddResourceContainer", "index", index, "containerFileName", containerFileName, "startOffset", startOffset, "size", size);
	}

	@Implementation
	protected static void nativePause() {
		record("nativePause");
	}

	@Implementation
	protected static void nativeResume() {
		record("nativeResume");
	}

	@Implementation
	protected static void nativeInAppPurchaseResult(String productId, String jsonStatus, String applicationUserData) {
		record("nativeInAppPurchaseResult", "productId", productId, "jsonStatus", jsonStatus, "applicationUserData", applicationUserData);
	}
}
