/*
 * Hosts a full-screen tab bar with three icon-only tabs (news, games and support), each running
 * its own activity inside the tab host.
 */
package com.lanmenix.RSUtils;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

public class PromoActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		           WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_promo);

		TabHost tabHost = getTabHost();
		
		TabHost.TabSpec spec;  
		// An empty label with a drawable gives the tab an icon and no text.
		spec = tabHost.newTabSpec("tab1").setIndicator("", getResources().getDrawable(R.drawable.news_icons));  
		Intent   intent = new Intent(this, NewsClass.class);  
		spec.setContent(intent);  

		TabHost.TabSpec spec2;
		spec2 = tabHost.newTabSpec("tab2").setIndicator("", getResources().getDrawable(R.drawable.games_icons));  
		Intent   intent2 = new Intent(this, GamesClass.class);  
		spec2.setContent(intent2);

		TabHost.TabSpec spec3;
		spec3 = tabHost.newTabSpec("tab3").setIndicator("", getResources().getDrawable(R.drawable.support_icons));  
		Intent   intent3 = new Intent(this, SupportClass.class);  
		spec3.setContent(intent3);

		// Tabs appear in the order they are added, so news is first and is the tab shown when the
		// activity opens.
		tabHost.addTab(spec); 
		tabHost.addTab(spec2); 
		tabHost.addTab(spec3); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
