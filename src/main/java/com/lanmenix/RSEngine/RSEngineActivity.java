/*
 * Hosts the engine. onCreate registers the activity, keyboard, store, notifications and game
 * center with NativeInterface, builds the surface and starts the resource wizard. The surface
 * becomes the content only when the wizard reports success; until then a ProgressDialog shows its
 * progress, and a failure ends in a long toast. Lifecycle, activity results and back presses are
 * forwarded to NativeInterface, and downloader state changes end the wizard's download step.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.lanmenix.GooglePlayInterface.GooglePlayGameCenter;
import com.lanmenix.GooglePlayInterface.GooglePlayInAppPurchase;
import com.lanmenix.GooglePlayInterface.GooglePlayResourceWizard;
import com.lanmenix.RSEngineJavaBridge.IResourceWizard;
import com.lanmenix.RSEngineJavaBridge.IResourceWizardClient;

/**
 * The launcher: creates the game view and the bridge's parts, prepares the resources and forwards
 * the lifecycle to NativeInterface.
 */
public class RSEngineActivity extends Activity implements IKeyboardControlClient, IResourceWizardClient, IDownloaderClient {
	/**
	 * Created in onCreate but set as the content view only in OnResourceWizardSuccess.
	 */
	private RSEngineSurface surface;
	private IResourceWizard wizard;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NativeInterface.SetActivity(this);
		surface = new RSEngineSurface(this, getPackageName());
		NativeInterface.setKeyboardProvider(this);
		NativeInterface.initInAppPurchases(new GooglePlayInAppPurchase(this, new RSEngineNativeProxy()));
		NativeInterface.scheduledNotificationsInit(RSEngineNotificationAlarm.class);
		NativeInterface.setGameCenterProvider(new GooglePlayGameCenter(this, new RSEngineNativeProxy()));

		// The dialog must exist before the wizard runs, since OnResourceWizardStart and the
		// display callbacks use it.
		progress = new ProgressDialog(this);
		wizard = new GooglePlayResourceWizard(DownloaderService.class);
		wizard.init(this, this);
		try {
			// Registers the main expansion file for the installed versionCode with size -1. A
			// failure to read the package info is reported through OnResourceWizardFail, and
			// PrepareResources still runs afterwards.
			wizard.AddDownloadableXAPK(true, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, -1, true);
		} catch (Exception e) {
			OnResourceWizardFail(e.toString());
		}
		wizard.PrepareResources();
	}

	public View getGameView() {
		return surface;
	}

	@Override
	protected void onStart() {
		super.onStart();
		NativeInterface.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Order on resume: NativeInterface, then the surface, then the engine, then the wizard.
		// onPause pauses the engine before the surface.
		NativeInterface.onResume(this);
		surface.onResume();
		NativeInterface.nativeResume();
		wizard.onResume();
	}

	@Override
	protected void onPause() {
		NativeInterface.nativePause();
		surface.onPause();
		NativeInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		NativeInterface.onStop(this);
		wizard.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		NativeInterface.onDestroy(this);
		wizard.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that NativeInterface doesn't take go to the default handling; onBackPressed
		// works the same way.
		if (!NativeInterface.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (!NativeInterface.onBackPressed(this))
			super.onBackPressed();
	}

	public void OnResourceWizardStart() {
		progress.show();
	}

	// The unpacker may report from its worker thread.
	public void OnResourceWizardSuccess() {
		runOnUiThread(new Runnable() {
			public void run() {
				progress.dismiss();
				// This is the only place the surface becomes the content view; after a failure it
				// is never shown and only the toast appears.
				setContentView(surface);
			}
		});
	}

	public void OnResourceWizardFail(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				progress.dismiss();
				Toast.makeText(RSEngineActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void DisplayUnpackingProgress(String archive, String file, float fraction) {
		// The fraction is shown as a whole percent, truncated: 0.456 shows as 45%.
		progress.setMessage(archive + " " + file + " " + (int) (fraction * 100) + "%");
	}

	public void DisplayErasingProgress(String directory) {
		progress.setMessage(directory);
	}

	public void StoreResourcePackageInfo(int index, String containerFileName, int startOffset, int size) {
		NativeInterface.rememberResourceContainer(index, containerFileName, startOffset, size);
	}

	public void onDownloadStateChanged(int newState) {
		// Any other state, such as a progress state, leaves the wizard waiting.
		if (newState == STATE_COMPLETED)
			wizard.onFinishedDownload(true);
		// The failure states start at STATE_FAILED_UNLICENSED.
		else if (newState >= STATE_FAILED_UNLICENSED)
			wizard.onFinishedDownload(false);
	}
}
