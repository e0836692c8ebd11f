package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Schedules delayed broadcasts to notificationAlarmClass. It keeps the range of request codes in
 * use in shared preferences, so every alarm can still be cancelled after the app restarts.
 */
public class RSEngineScheduledNotifications {
	private static String TAG = "RSEngineScheduledNotifications";
	Class<?> notificationAlarmClass;
	
	/**
	 * Shown notifications are cancelled by this tag together with their stored id.
	 */
	public static String notificationTAG = "RSEngineScheduledNotifications";

	private static String namePreferences = "notifications_prefs";
	private static String keyMinIntentId = "min_intent_id";
	private static String keyMaxIntentId = "max_intent_id";
	private static String keyNotificationIdBase = "notification_id_";

	//intentId is a sequentially increasing integer maintained 
	//starting at 0 and incremented with each scheduled notification.
	//When all notifications are canceled, the stored range is emptied;
	//intentId restarts at 0 once it has exceeded 100000.
	//
	//notificationId is unique for every notification (as long as the system time doesn't change)
	//notificationId is computed and associated with intentId.  All stored in shared preferences
	//
	//To cancel a notification
	// - get the notificationId associated with the intentId
	// - cancel the alarm for the intentId and the stored notificationId
	//
	//Implementation is designed to work across application terminations/starts to ensure 
	//notifications are cleanly canceled.
	
	public RSEngineScheduledNotifications(Class<?> _notificationAlarmClass){
		notificationAlarmClass = _notificationAlarmClass;
	}
	
	
	/**
	 * delay is in seconds from now, not a timestamp; 3600 fires one hour later.
	 * title is always added, while message and btnText2 are added only when not null.
	 */
	void createScheduledNotification(Activity activity, String title, String message, int badgeNumberIn, int delay, String btnText2) {
    	SharedPreferences notificationPrefs = 
    			activity.getApplicationContext().getSharedPreferences(namePreferences, Context.MODE_PRIVATE);

    	//Get the last used intent id for this scheduled notification
    	int currentIntentId = notificationPrefs.getInt(keyMaxIntentId, 0);
    	
    	
    	// The 1000L keeps the multiplication in long. In int it would overflow for delays above
    	// 2147483 seconds, about 24.8 days.
    	long timeToShoot = System.currentTimeMillis() + (delay * 1000L);
    	AlarmManager am = (AlarmManager)activity.getApplicationContext().getSystemService(Activity.ALARM_SERVICE);

    	//Generate an almost but not totally random system id for the notification based on the system clock
    	//Note: If the system clock is reset between calls to this function its possible the notification ids
    	//can be duplicated!
    	Integer notificationId = Math.abs((int)System.currentTimeMillis()) - (int)Math.round(Math.random()*256);  
    	
    	// Create an Intent to broadcast to the alarm receiver class
    	Intent notificationIntent = new Intent(activity, notificationAlarmClass);
    	notificationIntent.putExtra("id", notificationId);
    	notificationIntent.putExtra("title", title);
    	if (message != null)
    		notificationIntent.putExtra("message", message);
    	if (btnText2 != null)
    		notificationIntent.putExtra("btn_text2", btnText2);

    	//Application badge
    	notificationIntent.putExtra("nbadge", badgeNumberIn);

    	// currentIntentId as the request code keeps each PendingIntent distinct. Intents differing
    	// only in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite the
    	// earlier alarm.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 
    			currentIntentId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	am.set(AlarmManager.RTC_WAKEUP, timeToShoot, pendingIntent);
    	
    	//Store the current intent id with the associated notification id in shared preferences 
    	SharedPreferences.Editor prefsEditor = 
    			notificationPrefs.edit();
    	// For intent id 7 the key is "notification_id_7".
    	String keyNotificationId = String.format("%s%d", keyNotificationIdBase, currentIntentId);
    	prefsEditor.putInt(keyNotificationId, notificationId);

    	//Save iterator of next intent id (since intent id is always incrementing during its life time)
    	int newMaxIntentId = currentIntentId + 1;
    	prefsEditor.putInt(keyMaxIntentId, newMaxIntentId);

    	// commit() writes synchronously, so the range is on disk before returning.
    	prefsEditor.commit(); //block to ensure data is written

		Log.i(TAG, String.format("Notification set: intentId=%d notificationId=%d maxIntentId=%d", currentIntentId, notificationId, newMaxIntentId));

	}
	
	
	
	void cancelAllNotifications(Activity activity) {
		Log.i(TAG,"cancelAllNotifications");

    	SharedPreferences notificationPrefs = 
    			activity.getApplicationContext().getSharedPreferences(namePreferences, Context.MODE_PRIVATE);
    		    	
    	//Get min notification intent id
    	int minIntentId = notificationPrefs.getInt(keyMinIntentId, 0);
    	//Get max notification intent id
    	int maxIntentId = notificationPrefs.getInt(keyMaxIntentId, 0);
    	
    	// An empty range, where max <= min, means nothing was scheduled since the last clear. The
    	// preferences are then left untouched.
    	if (maxIntentId > minIntentId) {

        	// One intent without extras is enough here, because PendingIntent matching ignores
        	// extras. Same class plus request code i finds the alarm set earlier.
        	Intent notificationIntent = new Intent(activity, notificationAlarmClass);
        	AlarmManager am = (AlarmManager)activity.getApplicationContext().getSystemService(Activity.ALARM_SERVICE);
        	NotificationManager nm = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);

        	//cancel all notifications between min and max
	    	for (int i=minIntentId; i<maxIntentId; i++) {
	    		String keyNotificationId = String.format("%s%d", keyNotificationIdBase, i);
	    		// A missing entry reads as 0.
	    		int notificationId = notificationPrefs.getInt(keyNotificationId, 0);
	    		
	    		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
	    				i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        	am.cancel(pendingIntent);
	        	nm.cancel(notificationTAG, notificationId);

				Log.i(TAG,String.format("cancelAllNotifications: intentId=%d notificationId=%d",i,notificationId));
	    	}
	    	// Past 100000, numbering restarts at 0. Otherwise new ids continue from max, so old
	    	// request codes are not reused.
	    	if (maxIntentId > 100000) {
	    		maxIntentId = 0;
	    	}
	    	
	    	// Clear Values
	    	SharedPreferences.Editor prefsEditor = 
	    			notificationPrefs.edit();
	    	//Start over with new values
	    	prefsEditor.clear();
	    	// clear() drops all per-id entries, and min and max become equal, which is an empty
	    	// range. For example, min 0 and max 5 become 5 and 5.
	    	prefsEditor.putInt(keyMinIntentId, maxIntentId);
	    	prefsEditor.putInt(keyMaxIntentId, maxIntentId);
	    	prefsEditor.commit(); //block
	    	
	    	Log.i(TAG,String.format("cancelAllNotifications: maxIntentId=%d", maxIntentId));
    	}		
	}
}
