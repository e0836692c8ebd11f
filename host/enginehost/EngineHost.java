/*
 * Launches RSEngineActivity under Robolectric, first copying an expansion file into place when one
 * is given, then calls the renderer's create, resize and draw hooks itself so the engine starts as
 * it would on a GL thread. It then replays a calls file line by line. Each line is split into a
 * method name and argument texts, resolved by reflection on NativeInterface or on the object the
 * line before returned, converted to parameter values, invoked and echoed. settle runs between
 * steps so that posted work and AsyncTasks finish first, and the fields seen and toast carry its
 * state from one settle to the next.
 */
package enginehost;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineActivity;
import com.lanmenix.RSEngine.RSEngineRenderer;
import com.lanmenix.RSEngine.RSEngineSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import nativeengine.ShadowNativeInterface;

/**
 * The start: runs RSEngineActivity under Robolectric with the engine stand-in and plays the
 * engine's part. It drives the renderer in place of the GL thread, then reads engine calls from
 * the file named by -Dcalls, one a line: a NativeInterface static method with its arguments, as
 * in launchUrl("http://example.com"), or, starting with a dot, a method of the object the line
 * before returned. Arguments are "text", numbers, true, false or null, or {name=value, ...}: a new
 * object of the parameter's type with those public fields set. -Dobb names an expansion
 * file to place where the device keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineHost {
	/**
	 * Number of recorded engine calls at the last settle round; any change means the engine is
	 * still busy, so the quiet count restarts.
	 */
	private int seen = 0;
	/**
	 * Text of the last toast printed, so that each new toast is printed once and not again on
	 * later settles.
	 */
	private String toast = null;

	@Test
	public void run() throws Exception {
		// The copy happens before setup because onCreate registers the main expansion file for the
		// installed versionCode and starts preparing resources at once. The name is built with
		// isMain true and the same versionCode, so it matches what AddDownloadableXAPK looks for.
		String obb = System.getProperty("obb");
		ActivityController<RSEngineActivity> controller = Robolectric.buildActivity(RSEngineActivity.class);
		if (obb != null) {
			// controller.get() returns the activity before onCreate has run, which is enough to
			// serve as the Context for the package info and the save path.
			RSEngineActivity a = controller.get();
			String name = Helpers.getExpansionAPKFileName(a, true, a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode);
			File target = new File(Helpers.generateSaveFileName(a, name));
			// Creates the parent folders so the copy doesn't fail on a fresh device folder;
			// REPLACE_EXISTING lets a rerun overwrite the earlier copy.
			target.getParentFile().mkdirs();
			Files.copy(new File(obb).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		RSEngineActivity activity = controller.setup().get();
		settle();
		// The renderer ignores its GL and config arguments, so nulls do. The surface is created,
		// sized to the display's pixels and one frame is drawn, so the engine is initialised
		// before any call line runs.
		RSEngineRenderer renderer = ((RSEngineSurface) activity.getGameView()).getRender();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, dm.widthPixels, dm.heightPixels);
		renderer.onDrawFrame(null);
		settle();

		// Return value of the last invoked line, used as the target of lines starting with a dot;
		// a void method leaves it null.
		Object previous = null;
		String calls = System.getProperty("calls");
		// Without -Dcalls the list is empty, so only startup and shutdown run.
		for (String line : calls == null ? new ArrayList<String>() : Files.readAllLines(new File(calls).toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			boolean onPrevious = line.startsWith(".");
			// The name lies between the optional dot and the first '('; the arguments lie between
			// that '(' and the last ')'. For example launchUrl("a(b)") gives the name launchUrl
			// and the argument text "a(b)", with its quotes.
			String name = line.substring(onPrevious ? 1 : 0, line.indexOf('(')).trim();
			List<String> args = parseArgs(line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')));
			Object target = onPrevious ? previous : null;
			// Only the name and the argument count are matched, so among overloads of equal count
			// the first one found decides the parameter types.
			Method method = find(onPrevious ? previous.getClass() : NativeInterface.class, name, args.size(), onPrevious);
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = convert(args.get(i), method.getParameterTypes()[i]);
			// A static method gets the null target.
			previous = method.invoke(target, values);
			if (method.getReturnType() != void.class)
				System.out.println("= " + previous);
			// Settling after every call makes the callbacks it causes print before the next line's
			// "> " echo.
			settle();
		}
		// Runs the remaining lifecycle in order, then settles so the engine calls made during
		// shutdown are counted.
		controller.pause().stop().destroy();
		settle();
	}

	/**
	 * Returns the first public method, inherited ones included, with that name and parameter count
	 * whose static modifier is the opposite of instance; with instance false only static methods
	 * match. When none matches it throws, which stops the run.
	 */
	private static Method find(Class<?> cls, String name, int count, boolean instance) {
		for (Method m : cls.getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == count && Modifier.isStatic(m.getModifiers()) != instance)
				return m;
		throw new IllegalArgumentException("no method " + name + " with " + count + " arguments in " + cls.getName());
	}

	/**
	 * The literal null gives null for every type. A {...} argument creates an object through the
	 * type's no-argument constructor and sets each public field, converting the value to the
	 * field's type, so braces can nest. For example {appName="Game", postImg=null} for a
	 * ShareFacebookFeed sets appName to Game and leaves postImg null.
	 */
	private static Object convert(String arg, Class<?> type) throws Exception {
		if (arg.equals("null"))
			return null;
		if (arg.startsWith("{")) {
			Object object = type.getDeclaredConstructor().newInstance();
			for (String pair : parseArgs(arg.substring(1, arg.length() - 1))) {
				Field field = type.getField(pair.substring(0, pair.indexOf('=')).trim());
				field.set(object, convert(pair.substring(pair.indexOf('=') + 1).trim(), field.getType()));
			}
			return object;
		}
		// Quotes are stripped only when the text starts with one; the last character is dropped as
		// the closing quote. Unquoted text is taken as it stands, so a String can also be given
		// without quotes.
		String text = arg.startsWith("\"") ? arg.substring(1, arg.length() - 1) : arg;
		if (type == String.class)
			return text;
		if (type == byte[].class)
			return text.getBytes(StandardCharsets.UTF_8);
		if (type == int.class)
			return Integer.parseInt(text);
		if (type == long.class)
			return Long.parseLong(text);
		if (type == float.class)
			return Float.parseFloat(text);
		// parseBoolean gives true only for "true" in any case; any other text gives false without
		// an error.
		if (type == boolean.class)
			return Boolean.parseBoolean(text);
		throw new IllegalArgumentException("can't give a " + type.getName() + " from a calls file");
	}

	/**
	 * Splits the argument list at commas outside quotes and braces; quoted text keeps its quotes,
	 * \" and \\ and \n are unescaped, inside braces only when the braces are read.
	 */
	private static List<String> parseArgs(String s) {
		List<String> args = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		// Counts open braces, so commas inside {...} stay in one argument for convert to split
		// later.
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Escapes count only inside quotes. At depth 0 they are resolved here; inside braces
			// both characters are kept, so the nested parse run by convert resolves them exactly
			// once.
			if (quoted && c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				if (depth > 0)
					cur.append(c).append(n);
				else
					cur.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else if (c == '"') {
				quoted = !quoted;
				cur.append(c);
			} else if (!quoted && (c == '{' || c == '}')) {
				depth += c == '{' ? 1 : -1;
				cur.append(c);
			} else if (c == ',' && !quoted && depth == 0) {
				args.add(cur.toString().trim());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		// Adds the last piece unless the whole text was blank, so () gives no arguments, while
		// "a," gives "a" and an empty argument.
		if (cur.toString().trim().length() > 0 || !args.isEmpty())
			args.add(cur.toString().trim());
		return args;
	}

	/**
	 * Runs the main looper and waits for background work (the AsyncTasks among it) until the engine
	 * has been quiet a while.
	 */
	private void settle() throws InterruptedException {
		// Runs at most 200 rounds of 50 ms, about 10 seconds, and stops after 5 quiet rounds in a
		// row, about 250 ms. A round is quiet when no new engine call was recorded, no AsyncTask
		// thread is active and the main looper is idle; one new call resets the count to 0.
		int quiet = 0;
		for (int round = 0; round < 200 && quiet < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			int now = ShadowNativeInterface.calls().size();
			// getActiveCount counts tasks that are running; tasks still waiting in the queue are
			// not counted here.
			boolean tasksDone = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
			quiet = (now == seen && tasksDone && shadowOf(Looper.getMainLooper()).isIdle()) ? quiet + 1 : 0;
			seen = now;
		}
		// Prints the latest toast only when it differs from the last one printed.
		String latest = ShadowToast.getTextOfLatestToast();
		if (latest != null && !latest.equals(toast))
			System.out.println("toast: " + latest);
		toast = latest;
	}
}
