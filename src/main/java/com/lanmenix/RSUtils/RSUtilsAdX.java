/*
 * Keeps only the activity passed to setActivity; nothing here reads it.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;

public class RSUtilsAdX {
	Activity activity;

	public void setActivity(Activity a) { activity = a; }
}
