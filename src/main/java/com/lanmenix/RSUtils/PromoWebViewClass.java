/*
 * Base activity for the promo tabs. It sets up a JavaScript-enabled web view and a 30-second timer
 * that, unless onPageSuccess cancels it, replaces the page with a timeout screen. That screen's
 * retry button reloads url and restarts the timer. Subclasses set timeOutString before calling
 * onCreate, then set url and load it. Timer callbacks run on a background thread and are posted to
 * the UI thread before they touch any views.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PromoWebViewClass extends Activity 
{
	WebView pageWebView;
	View timeOutLayout;
	TimerTask timeOutTask;
	Timer timeOutTimer;
	RelativeLayout rl;
	
	String url;
	String timeOutString;
	
	/**
	 * Both timer tasks check this value; any non-zero value suppresses the timeout screen.
	 */
	int timeOutDisabled;
	
	View mainLayout;
	View newTimeOutLayout;
	TextView timeOutText;
	public void onPageSuccess()
	{
		// Cancelling ends the pending timeout; only SetUpTimer can schedule another one.
		timeOutTimer.cancel();
		timeOutTask.cancel();
		Log.i("Promo", "timer canceled");
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        LayoutInflater factory = getLayoutInflater();
        // Both layouts are inflated once and kept, so setContentView can swap between the page and
        // the timeout screen without rebuilding the web view.
        mainLayout = factory.inflate(R.layout.webview_layout, null);
        newTimeOutLayout = factory.inflate(R.layout.timeout_layout, null);

        setContentView(mainLayout);
		
		pageWebView = (WebView)findViewById(R.id.newswebview);

		// Passing true also clears the disk cache, so each open fetches the promo page again.
		pageWebView.clearCache(true);

		
		promoJavaScriptInterface pjsi = new promoJavaScriptInterface(this, this);
		// Page scripts reach the interface through a global JavaScript object named Android.
		pageWebView.addJavascriptInterface(pjsi, "Android");
		
		WebSettings wbset = pageWebView.getSettings();
		wbset.setJavaScriptEnabled(true); // enable javascript
		 
		PromoWebClient webClient = new PromoWebClient();
		pageWebView.setWebViewClient(webClient);
		
		timeOutLayout = rl;
		timeOutDisabled = 0;
		
		timeOutTask = new TimerTask () {
		@Override
		public void run() 
		{
			runOnUiThread(new Runnable() 
			{

				@Override
				public void run() 
				{
					if ( timeOutDisabled == 0)
					{
						ShowTimeOut();
					}

				}
			});
		}

		};
		timeOutTimer = new Timer();
		// Fires once, 30000 ms after onCreate, unless onPageSuccess cancels it first.
		timeOutTimer.schedule(timeOutTask, 30000);
	
	}

	@Override
	protected void onDestroy()
	{
		// A page left before it signalled success must not time out later.
		timeOutTimer.cancel();
		super.onDestroy();
	}

	public void LoadURL()
	{
		pageWebView.loadUrl(url);
		// Restores the web view layout that ShowTimeOut swapped out.
		setContentView(mainLayout);
	}
	
	public void SetUpTimer()
	{
		// A cancelled Timer or TimerTask cannot be scheduled again, so fresh ones are created for
		// each retry.
		timeOutTimer.cancel();
		timeOutTimer = new Timer();
		timeOutTask = new TimerTask () {
		@Override
		public void run() 
		{
			runOnUiThread(new Runnable() 
			{
	
				@Override
				public void run() {

						if ( timeOutDisabled == 0)
						{
							ShowTimeOut();
						}

					Log.i( "error", "failed again");
				}
			});
		}
	
		};
		timeOutTimer.schedule(timeOutTask, 30000);
	}
	
	public void ShowTimeOut()
	{
		
		setContentView(newTimeOutLayout);
		timeOutText = (TextView)newTimeOutLayout.findViewById(R.id.newTimeOutText);
		timeOutText.setText(timeOutString);
		// findViewById finds the button because newTimeOutLayout is now the content view.
		Button newRetryButton = (Button) findViewById(R.id.timeoutRetryButton);
		newRetryButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.i("promo", "retry");
				LoadURL();
				SetUpTimer();
			}
		});
		
	}	
}
