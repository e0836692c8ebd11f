// Stand-in for the expansion-file downloader library's DownloaderClientMarshaller: starts the download service and connects its client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	// No download is ever licensed, so the service always has to run its licence check
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) {
		// Always starts the service, whereas the library first checks whether a download is
		// needed.
		context.startService(new Intent(context, serviceClass).putExtra("EPI", notificationClient));
		return LVL_CHECK_REQUIRED;
	}

	// The client hears the service's state on the main thread while connected
	public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
		return new IStub() {
			private boolean mConnected;
			private final Handler mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (mConnected)
						client.onDownloadStateChanged(msg.what);
				}
			};
			private final Messenger mMessenger = new Messenger(mHandler);

			public Messenger getMessenger() {
				return mMessenger;
			}

			public void connect(Context c) {
				mConnected = true;
				// Sends one fixed state instead of binding to the service as the library does.
				mHandler.sendEmptyMessage(DownloaderService.getDownloadState());
			}

			public void disconnect(Context c) {
				mConnected = false;
			}
		};
	}
}
