/*
 * Checks that NativeInterface schedules notifications through AlarmManager with intents aimed at
 * RSEngineNotificationAlarm. It also checks that firing such an alarm posts a notification, and
 * that cancelling clears both pending alarms and notifications already shown. The ids given to
 * notifications are tracked in the "notifications_prefs" store under min_intent_id and
 * max_intent_id, which the tests read after each step.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class RSEngineScheduledNotificationsTest {
	RSEngineActivity a;
	ShadowAlarmManager alarms;
	ShadowNotificationManager shown;
	SharedPreferences prefs;

	@Before
	public void start() {
		a = Robolectric.buildActivity(RSEngineActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		shown = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		prefs = a.getSharedPreferences("notifications_prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void alarmShowsScheduledNotification() throws Exception {
		// The trigger time must be the 60 s delay added to a clock read during the call, so it is
		// bounded by the time before the call and the time after it.
		long now = ShadowSystem.currentTimeMillis();
		NativeInterface.createScheduledNotification("Come back", 3, 60, "Play");

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime <= ShadowSystem.currentTimeMillis() + 60000);
		Intent extras = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(RSEngineNotificationAlarm.class.getName(), extras.getComponent().getClassName());
		// The first notification takes id 1, which becomes the stored maximum.
		assertEquals(1, prefs.getInt("max_intent_id", 0));

		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is found under the shared tag and the id carried in the alarm intent's
		// "id" extra.
		Notification n = shown.getNotification(RSEngineScheduledNotifications.notificationTAG, extras.getIntExtra("id", 0));
		// The title comes from the activity title, the count from the second argument and the
		// action label from the last one.
		assertEquals(a.getTitle().toString(), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, n.number);
		assertEquals("Play", n.actions[0].title);
		assertEquals(RSEngineActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelAllCancelsAlarmsAndShownNotifications() throws Exception {
		NativeInterface.createScheduledNotification("one", 1, 60, null);
		NativeInterface.createScheduledNotification("two", 2, 120, null);
		// Only the first alarm fires, so one notification is shown and one alarm is still pending
		// before cancelling.
		alarms.getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shown.size());

		NativeInterface.cancelAllNotifications();

		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, shown.size());
		// After cancelling, min_intent_id is raised to max_intent_id, 2 after two notifications.
		assertEquals(2, prefs.getInt("min_intent_id", 0));
		assertEquals(2, prefs.getInt("max_intent_id", 0));
	}
}
