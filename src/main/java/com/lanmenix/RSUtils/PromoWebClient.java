/*
 * Routes navigation for the promo web views. A URL containing loadcomplete acts as a signal from
 * the page that it has finished, which hides the progress bar and cancels the timeout. Store and
 * news links open outside the web view through the activity held in RSUtils. Load errors switch
 * the hosting activity to its timeout screen.
 */
package com.lanmenix.RSUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class PromoWebClient extends WebViewClient 
{

	@Override
	public boolean shouldOverrideUrlLoading (WebView view, String url)
	{
		// Returning false lets the web view load every other URL itself.
		boolean response = false;

		if (url.contains("loadcomplete"))
		{

			// The progress bar has to be found through the web view's own view tree.
			ProgressBar pbr = (ProgressBar) view.findViewById(R.id.progressBar);
			pbr.setVisibility(android.widget.ProgressBar.INVISIBLE);
			// The cast requires the web view to live inside a PromoWebViewClass activity such as
			// NewsClass or GamesClass.
			PromoWebViewClass promoView = (PromoWebViewClass) view.getContext();
			Log.i("promo", "loaded");
			promoView.onPageSuccess();
			response = true;
		}
		else if (url.contains("app.lk"))
		{
			Uri theOpenURL = Uri.parse(url);		
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, theOpenURL);
			// Uses the static activity set by RSUtils.setActivity, so that call must have been
			// made before a link is tapped.
			RSUtils.activity.startActivity(myIntent); 
			response = true;
		}
		else if (url.contains("play.google.com"))
		{
			Uri theOpenURL = Uri.parse(url);		
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, theOpenURL);
			RSUtils.activity.startActivity(myIntent); 
			response = true;
		}
		else if (url.contains("gamestudio.example/news/"))
		{
			Uri theOpenURL = Uri.parse(url);		
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, theOpenURL);
			RSUtils.activity.startActivity(myIntent); 
			response = true;
		}
		return response;
	}
	
	@Override
	public void onLoadResource(WebView view, String url)
	{
		
		// The signal URL is kept from being passed on as a loaded resource.
		if (! url.contains("loadcomplete") )
		{
			super.onLoadResource(view, url);
		}
	}

	@Override	
	public void onPageStarted (WebView view, String url, Bitmap favicon) 
	{
		if (url.contains("loadcomplete"))
		{
			// Stops the signal URL from loading when it reaches this callback without going
			// through shouldOverrideUrlLoading.
			view.stopLoading();
			
			Log.i("onPageStarted", "loaded");
		}
		else
		{
			super.onPageStarted(view, url, favicon);
		}
	}
	
	@Override
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
	{
		Log.i("error", "Your Internet Connection May not be active");
		PromoWebViewClass promoWebActivity = (PromoWebViewClass) view.getContext();
		promoWebActivity.ShowTimeOut();
	}
	
}
