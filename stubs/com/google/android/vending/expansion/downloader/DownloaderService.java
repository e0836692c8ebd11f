// Stand-in for the expansion-file downloader library's DownloaderService: its licence check always refuses, so nothing is downloaded.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloaderService extends Service {
	// The state a connecting client is told: the licence server refuses every download
	static int getDownloadState() {
		return IDownloaderClient.STATE_FAILED_UNLICENSED;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The library's service returns its messenger's binder here.
		return null;
	}
}
