// Stand-in for the expansion-file downloader library's IDownloaderClient: the download-state callback.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
	// Every failure state is at least STATE_FAILED_UNLICENSED
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 15;

	void onDownloadStateChanged(int newState);
}
