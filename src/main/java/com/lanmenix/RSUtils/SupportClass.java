/*
 * Support page screen: after the superclass is created, it loads a page chosen by the first two
 * characters of the default locale.
 */
package com.lanmenix.RSUtils;

import android.os.Bundle;

import java.util.Locale;

public class SupportClass extends PromoWebViewClass 
{
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the value is already there while the superclass creates.
		timeOutString = getResources().getString(R.string.timeout_string);
		super.onCreate(savedInstanceState);
		String preLang = Locale.getDefault().toString().substring(0, 2);
		url = "http://gamestudio.example/ios/promo/android/support." + preLang + ".html" ;
		pageWebView.loadUrl(url);
	}

}
