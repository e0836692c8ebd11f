/*
 * Hosts the engine's OpenGL view with an RSEngineRenderer and turns Android touch, hardware key
 * and soft-keyboard input into NativeInterface calls. Touch actions are mapped to Touch_Begin,
 * Move, End or Cancel codes per pointer. Keys and committed IME text become nativeKey down,
 * nativeCharacter, nativeKey up sequences. The inner input connection sends composing and
 * committed text back to this view. The view is not focusable, yet onCheckIsTextEditor and
 * onCreateInputConnection still let a soft keyboard attach.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class RSEngineSurface extends GLSurfaceView {
	
	private static String TAG = "RSEngineSurface";
	RSEngineRenderer mRenderer = null;

	public RSEngineSurface(Context context, String packageName) {
		super(context);

		mRenderer = new RSEngineRenderer(context, packageName);
		setRenderer(mRenderer);
		
		// The static field holds the most recently built surface; building another surface
		// replaces it.
		shareGLSurface = this;

		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	public RSEngineRenderer getRender() {
		return mRenderer;
	}

	public static RSEngineSurface shareGLSurface = null;

	public boolean onTouchEvent(final MotionEvent e) {
    	
    	//Standard Touches
        int eventType = e.getActionMasked();
        // For down, move, up and cancel, every pointer in the event is reported with the same event type.
        if (eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_MOVE || eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_CANCEL)
        {
        	// touchEvent stays 0 when no branch below matches, and the check further down then
        	// skips sending anything.
        	int touchEvent = 0;
        	if (eventType == MotionEvent.ACTION_DOWN)
        		touchEvent = NativeInterface.Touch_Begin;
        	else if (eventType == MotionEvent.ACTION_MOVE)
        		touchEvent = NativeInterface.Touch_Move;
        	else if (eventType == MotionEvent.ACTION_UP)
        		touchEvent = NativeInterface.Touch_End;
        	else if (eventType == MotionEvent.ACTION_CANCEL)
        		touchEvent = NativeInterface.Touch_Cancel;
        	
        	if (touchEvent != 0)
        	{
        		final int nTouches = e.getPointerCount();
        		// Every pointer is reported with the same event type; for a two-finger move this
        		// makes two Touch_Move calls, for indices 0 and 1.
        		for (int i=0;i<nTouches;i++)
        		{
        			final int touchID = e.getPointerId(i);
        			final int touchX =(int)e.getX(i);
        			final int touchY =(int)e.getY(i);

        			// Only the first pointer is flagged as primary
        			NativeInterface.nativeTouch(touchID, touchEvent, touchX, touchY, i==0);

        		}
        		// The event is consumed whether or not it was mapped, because the method also ends
        		// by returning true.
        		return true;
        	}
        }
        //Multi Touches
        else if (eventType == MotionEvent.ACTION_POINTER_DOWN || eventType == MotionEvent.ACTION_POINTER_UP	)
        {
        	int touchEvent = 0;
        	if (eventType == MotionEvent.ACTION_POINTER_DOWN)
        		touchEvent = NativeInterface.Touch_Begin;
        	else if (eventType == MotionEvent.ACTION_POINTER_UP)
        		touchEvent = NativeInterface.Touch_End;

        	if (touchEvent != 0)
        	{
    			// For a secondary finger going down or up, getActionIndex picks the one pointer
    			// that changed, and only that pointer is reported.
    			final int index = e.getActionIndex();
    			final int touchID = e.getPointerId(index);
    			final int touchX =(int)e.getX(index);
    			final int touchY =(int)e.getY(index);
    			               
    			// Secondary pointers are never flagged as primary
    			NativeInterface.nativeTouch(touchID, touchEvent, touchX, touchY,false);
        	}
        }
        return true;
    }

	public void onKeyboardEvent(final KeyEvent event)
	{
		// getUnicodeChar gives 0 for keys that produce no character, so Enter and Delete are
		// mapped here to carriage return 13 and backspace 8.
		char key = (char) event.getUnicodeChar();
		if (key == 0) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				key = 13;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				key = 8;
			}
		}
		// A line feed 10 is turned into 13, so Enter reaches native code as 13 whether or not the
		// key produced a character.
		if (key == 10)
			key = 13;
		// Keys still at 0, such as arrows, are dropped.
		if (key > 0) {
			// One press yields nativeKey down on ACTION_DOWN, then nativeCharacter and nativeKey
			// up on ACTION_UP, in that order.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				NativeInterface.nativeKey(key, true);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				NativeInterface.nativeCharacter(key);
				NativeInterface.nativeKey(key, false);
			}
		}
	}

	public void onTextEvent(final CharSequence event) {
		// Each committed char is replayed as a full press; "ab" makes six calls: down, char and up
		// for 'a', then the same for 'b'.
		for (int i = 0; i < event.length(); ++i) {
			final char key = event.charAt(i);
			NativeInterface.nativeKey(key, true);
			NativeInterface.nativeCharacter(key);
			NativeInterface.nativeKey(key, false);
		}
	}
	
	public void onComposingTextEvent(final String event){
		NativeInterface.nativeComposingText(event);
	}

	class RSEngineInputConnection extends BaseInputConnection {
		private RSEngineSurface inputReceiverView;
		/**
		 * Holds the IME's current uncommitted text, so finishComposingText can commit it later.
		 */
		private String composingText = new String();

		public RSEngineInputConnection(RSEngineSurface targetView) {
			super(targetView, true);
			inputReceiverView = targetView;
		}

		public Editable getEditable() {
			return null;
		}

		public boolean sendKeyEvent(KeyEvent event) {
			inputReceiverView.onKeyboardEvent(event);
			return false;
		}

		public boolean commitText(CharSequence text, int newCursorPosition) {
			// The preview is cleared before the committed text is sent, so native code drops the
			// composing preview first.
			composingText = "";
			inputReceiverView.onComposingTextEvent(composingText);
			inputReceiverView.onTextEvent(text);
			return true;
		}

		public boolean setComposingText (CharSequence text, int newCursorPosition) {
			composingText = text.toString();
			inputReceiverView.onComposingTextEvent(composingText);
			return true;
		}

		public boolean finishComposingText () {
			// Pending composing text is sent as typed text, then the preview is cleared; with no
			// pending text, onTextEvent gets an empty string and sends nothing.
			inputReceiverView.onTextEvent(composingText);
			composingText = "";
			inputReceiverView.onComposingTextEvent(composingText);
			return true;
		}


	}
	
	public boolean onCheckIsTextEditor() {
		Log.i(TAG,"onCheckIsTextEditor");
		return true;
	}
	
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		Log.i(TAG,"onCreateInputConnection");
		outAttrs.actionLabel = null;
		// The keyboard shows no fullscreen or extract editor and no action button, and takes plain
		// text.
		outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE
				| EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
		return new RSEngineInputConnection(this);
	}
}
