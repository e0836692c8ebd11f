/*
 * The Add methods collect resource sources, then PrepareResources works through them and reports
 * to the client given to init. RSEngineActivity calls init first, adds the main expansion file,
 * prepares, and forwards downloader outcomes to onFinishedDownload and its lifecycle to the rest.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.app.Activity;

/**
 * Prepares the game's resources: expansion files, archives to unpack, directories to erase.
 */
public interface IResourceWizard {
	public void AddDownloadableXAPK(boolean isMain, int fileVersion, long fileSize, boolean isResourcePack);
	public void AddBuiltInResourceArchive(String respackName, boolean isResourcePack);
	public void AddExtensionResourceArchive(String respackName, boolean isResourcePack);
	public void AddDirectoryToErase(String dir);
	public void init(Activity a, IResourceWizardClient c);
	public void onFinishedDownload(boolean success);
	public void PrepareResources();
	public void onResume();
	public void onStop(Activity activity);
	public void onDestroy();
}
