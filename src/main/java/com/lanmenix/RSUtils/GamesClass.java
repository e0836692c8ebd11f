/*
 * Shows the games promo page in the inherited web view, picking the page file from the device's
 * default locale.
 */
package com.lanmenix.RSUtils;

import android.os.Bundle;

import java.util.Locale;

public class GamesClass extends PromoWebViewClass 
{
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		timeOutString = getResources().getString(R.string.timeout_string_games_1);
		super.onCreate(savedInstanceState);		
		// Takes the first two characters of the locale string, so a default locale of en_US gives
		// "en" and the page index.en.html.
		String preLang = Locale.getDefault().toString().substring(0, 2);
		url = "http://gamestudio.example/ios/promo/android/index." + preLang + ".html" ;
		pageWebView.loadUrl(url);
	}

}
