/*
 * Checks how RSEngineSurface turns Android touch events, and key and text calls on its input
 * connection, into engine calls. start builds the activity, opens an InputConnection on the game
 * view and clears the recorded calls. engine() flattens each call into a short "Name arg ...;"
 * string so a whole sequence is compared in one assertion.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nativeengine.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
public class RSEngineSurfaceTest {
	private RSEngineSurface surface;
	private InputConnection ic;

	@Before
	public void start() {
		surface = (RSEngineSurface) Robolectric.buildActivity(RSEngineActivity.class).setup().get().getGameView();
		ic = surface.onCreateInputConnection(new EditorInfo());
		ShadowNativeInterface.clear();
	}

	/** The engine calls so far as "Name arg arg;" (chars as their codes). */
	private static String engine() {
		StringBuilder sb = new StringBuilder();
		for (ShadowNativeInterface.Call c : ShadowNativeInterface.calls()) {
			// Drops the six-character prefix, so "nativeTouch" prints as "Touch".
			sb.append(c.name.substring(6));
			for (Object v : c.args.values())
				sb.append(' ').append(v instanceof Character ? (int) (Character) v : v);
			sb.append(';');
		}
		return sb.toString();
	}

	/** An event with pointer ids 0 and 3 at the given x,y pairs. */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Ids 0 and 3 differ from the indexes 0 and 1, so a test can tell whether the surface
			// reports a pointer's id or its index.
			p[i].id = i * 3;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachEngineAsPointerIdThenAction() {
		// Puts pointer index 1 into the action's index bits, so POINTER_DOWN | second means the
		// second pointer, whose id is 3.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertTrue(surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		ShadowNativeInterface.Call pointerDown = ShadowNativeInterface.calls().get(1);
		assertEquals(3, pointerDown.get("ptId"));
		assertEquals(NativeInterface.Touch_Begin, pointerDown.get("action"));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13, 23));
		// ptId action x y bMouse
		assertEquals("Touch 0 1 10 20 true;Touch 3 1 30 40 false;"
				+ "Touch 0 2 11 21 true;Touch 3 2 31 41 false;"
				+ "Touch 3 3 31 41 false;Touch 0 3 12 22 true;Touch 0 4 13 23 true;", engine());
	}

	@Test
	public void keysReachEngineWithEnterAndDeleteMapped() {
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		// A key down gives Key with true; a key up gives the Character and then Key with false.
		// Enter maps to 13 and Delete to 8 even with only their up events sent, and Shift produces
		// nothing.
		assertEquals("Key 97 true;Character 97;Key 97 false;Character 13;Key 13 false;Character 8;Key 8 false;", engine());
	}

	@Test
	public void committedTextClearsCompositionThenTypesEachChar() {
		ic.commitText("hi", 1);
		// Committing first clears the composition, then types each char as a down, the character
		// and an up.
		assertEquals("ComposingText ;Key 104 true;Character 104;Key 104 false;Key 105 true;Character 105;Key 105 false;", engine());
	}

	@Test
	public void composingTextShownThenTypedWhenFinished() {
		ic.setComposingText("ab", 1);
		ic.finishComposingText();
		// The composing text is shown first; finishing types each char and only then clears the
		// composition, the reverse of a commit.
		assertEquals("ComposingText ab;Key 97 true;Character 97;Key 97 false;Key 98 true;Character 98;Key 98 false;ComposingText ;", engine());
	}
}
