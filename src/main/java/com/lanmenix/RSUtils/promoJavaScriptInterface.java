/*
 * Holds the context and activity given to the constructor; nothing else here uses them.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Context;

public class promoJavaScriptInterface 
{
	Context context;
	Activity activity;

	public promoJavaScriptInterface(Context c, Activity a)
	{
		context = c;
		activity = a;
	}
}
