/*
 * Builds one notification per received alarm. The title, message and badge number come from
 * extras, a channel is created where the platform needs one, and an optional second button opens
 * the same activity. The notification is posted under a fixed tag with the extra id, so a later
 * alarm with the same id replaces it.
 */
package com.lanmenix.RSEngine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms set by RSEngineScheduledNotifications and shows the notification their
 * extras describe, under RSEngineScheduledNotifications.notificationTAG with the extra "id", so
 * cancelAllNotifications can remove it. Tapping it, or its second button, opens RSEngineActivity.
 */
@SuppressWarnings("deprecation")
public class RSEngineNotificationAlarm extends BroadcastReceiver {
	/**
	 * Used as the channel id; the channel's visible name is the app's label.
	 */
	private static String channelId = "RSEngineScheduledNotifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they all share one
		// PendingIntent that opens RSEngineActivity.
		PendingIntent openActivity = PendingIntent.getActivity(context, 0,
				new Intent(context, RSEngineActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// From Android 8 a notification needs a channel; older devices use the plain builder.
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists is allowed, so every alarm can make this
			// call.
			nm.createNotificationChannel(new NotificationChannel(channelId,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}
		// Missing extras give a null title or text, and a badge number of 0.
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message"))
				.setNumber(intent.getIntExtra("nbadge", 0))
				.setContentIntent(openActivity)
				.setAutoCancel(true);

		// Buttons exist from API 16.
		String btnText2 = intent.getStringExtra("btn_text2");
		// The button appears only when the extra is present; icon 0 means the button has no icon.
		if (btnText2 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			builder.addAction(0, btnText2, openActivity);

		// getNotification is build() under its API 11 name.
		nm.notify(RSEngineScheduledNotifications.notificationTAG, intent.getIntExtra("id", 0), builder.getNotification());
	}
}
