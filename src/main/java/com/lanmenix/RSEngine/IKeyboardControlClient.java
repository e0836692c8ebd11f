/*
 * Implemented by RSEngineActivity, which returns its RSEngineSurface.
 */
package com.lanmenix.RSEngine;

import android.view.View;

/**
 * Gives NativeInterface the view the soft keyboard attaches to.
 */
public interface IKeyboardControlClient {
	public View getGameView();
}
