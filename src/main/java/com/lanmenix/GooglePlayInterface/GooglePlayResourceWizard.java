package com.lanmenix.GooglePlayInterface;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.lanmenix.RSEngineJavaBridge.DefaultResourceUnpacker;
import com.lanmenix.RSEngineJavaBridge.IResourceWizard;
import com.lanmenix.RSEngineJavaBridge.IResourceWizardClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GooglePlayResourceWizard implements IResourceWizard {
	private IStub							mDownloaderClientStub;
	private String							TAG					= GooglePlayResourceWizard.class
																		.getSimpleName();
	private Activity						activity			= null;
	private IResourceWizardClient			client				= null;

	class XAPKFile {
		private String			TAG			= "ResourceWizard.XAPKFile";

		public final boolean	mIsMain;
		public final int		mFileVersion;
		public final long		mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}

		/**
		 * A negative size means only existence is checked. Otherwise the size must match as well.
		 */
		public boolean Delivered(Context ctx) {

			boolean exists = false;
			String apkPath = getXAPKFileName(ctx);

			// With a negative file size only check that the file
			// exists at its save location
			if (mFileSize < 0) {
				File fileForNewFile = new File(
						Helpers.generateSaveFileName(ctx, apkPath));
				exists = fileForNewFile.exists();
			} else {
				Log.i(TAG, "Delivered? FileName=" + apkPath);
				// The final false leaves a file of the wrong size in place.
				exists = Helpers.doesFileExist(ctx, apkPath, mFileSize, false);
			}

			return exists;
		}

		public String getXAPKFileName(Context ctx) {
			return (Helpers.getExpansionAPKFileName(ctx, mIsMain, mFileVersion));
		}
	}

	// Google expansion files
	private List<XAPKFile>		XAPKS				= null;
	private String				built_in_arch		= null;
	private Class<?>			DownloaderServiceClass = null;
	private DefaultResourceUnpacker mResourceUnpacker;
	
	
	// Constructor class: must pass us downloader service class
	public GooglePlayResourceWizard(Class<?> ClsDownloaderService) {
		super();

		DownloaderServiceClass = ClsDownloaderService;
		mResourceUnpacker = new DefaultResourceUnpacker();
	}

	/**
	 * Call after init, because the file name is built from the activity.
	 */
	public void AddDownloadableXAPK(boolean isMain, int fileVersion,
			long fileSize, boolean isResourcePack) {
		if (XAPKS == null)
			XAPKS = new ArrayList<XAPKFile>();

		XAPKFile xapk = new XAPKFile(isMain, fileVersion, fileSize);

		// Add this file to the list of files which should be present
		XAPKS.add(xapk);
		// Now add also archive file to the list of files to be unpacked
		AddExtensionResourceArchive(xapk.getXAPKFileName(activity),
				isResourcePack);
	}

	public void AddBuiltInResourceArchive(String respackName,
			boolean isResourcePack) {
		mResourceUnpacker.AddBuiltInResourceArchive(respackName, isResourcePack);
	}

	public void AddExtensionResourceArchive(String respackName,
			boolean isResourcePack) {
		mResourceUnpacker.AddExtensionResourceArchive(respackName, isResourcePack);
	}
	
	public void AddDirectoryToErase(String dir) {
		mResourceUnpacker.AddDirectoryToErase(dir);
	}

	public void init(Activity a, IResourceWizardClient c) {
		activity = a;
		client = c;
		mResourceUnpacker.init(a, c);
	}

	/**
	 * Disconnects the downloader first. It then checks the files again, since the download report
	 * alone does not prove the expected files arrived.
	 */
	public void onFinishedDownload(boolean success) {
		onStop(activity);

		if (success) {
			// Nested, since the client was told of the start before the download.
			if (ResourcesDelivered() == true)
				PrepareResources(true);
			else {
				Log.i(TAG, "Wrong package has been downloaded! WTF??");
				if (client != null)
					client.OnResourceWizardFail("Wrong package downloaded!");
			}
		} else {
			// Download has failed!
			Log.i(TAG, "Download has failed!");

			if (client != null)
				client.OnResourceWizardFail("Download has failed");
		}
	}

	public void PrepareResources() {
		PrepareResources(false);
	}

	/**
	 * A nested call skips OnResourceWizardStart, so the client sees it once. init must have set
	 * the client before this runs.
	 */
	private void PrepareResources(boolean NestedCall) {
		if (NestedCall == false)
			client.OnResourceWizardStart();

		if (ResourcesDelivered() == true) {
			mResourceUnpacker.PrepareResources();
		} else {
			// Fire-up Google Play Downloader

			// Build resume on launch intent
			Intent notifierIntent = new Intent(activity, activity.getClass());
			// These flags bring the existing activity back to the front when the download
			// notification is tapped.
			notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// FLAG_UPDATE_CURRENT updates an existing pending intent with request code 0 instead
			// of creating another.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity,
					0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			try {
				// Try to start download service
				int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(activity,
								pendingIntent, DownloaderServiceClass);

				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					Log.i(TAG, "Download is to be started");

					// The activity must implement IDownloaderClient. A failed cast is caught below
					// and reported as a missing service class.
					mDownloaderClientStub = DownloaderClientMarshaller
							.CreateStub((IDownloaderClient) activity,
									DownloaderServiceClass);
				} else {
					// Weird it seems download isn't required?
					// So try again one more time is this is not a NestedCall
					if ((ResourcesDelivered() == true) && (NestedCall == false)) {
						Log.i(TAG,
								"No download required - trying again to PrepareResources");
						PrepareResources(true);
					} else {
						Log.i(TAG,
								"No download required - but resources are not delivered? WTF??");
						if (client != null)
							client.OnResourceWizardFail("No download required - but resources are not delivered!");
					}
				}
			} catch (Exception ex) {
				Log.i(TAG, "No download service class found! WTF??");
				if (client != null)
					client.OnResourceWizardFail("No download service class: " + ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Returns true when no expansion files were registered. It stops at the first missing file.
	 */
	protected boolean ResourcesDelivered() {
		boolean allPresent = true;

		// Check one by one if all files are in place!
		if (XAPKS != null) {

			for (XAPKFile xf : XAPKS) {
				// Mark as missing if this file is not delivered
				if (!xf.Delivered(activity))
					allPresent = false;

				// No point to run loop any longer if any resource is missing
				if (!allPresent)
					break;
			}
		}

		return (allPresent);
	}

	public void onResume() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(activity);
		}
	}

	/**
	 * The given activity replaces the stored one and is used by every later check.
	 */
	public void onStop(Activity activity) {
		// Now assume activities changes - so please pass me new one
		this.activity = activity;

		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(activity);
		}
	}

	public void onDestroy() {
		if (activity != null)
			onStop(activity);

		activity = null;
		client = null;
	}

	public Messenger getMessengerForDownloadService() {
		// Returns null until a download has been started.
		return (mDownloaderClientStub != null) ? mDownloaderClientStub
				.getMessenger() : null;
	}
}
