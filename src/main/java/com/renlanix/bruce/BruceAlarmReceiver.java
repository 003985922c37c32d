/*
 * Turns a scheduled alarm broadcast into a status-bar notification that relaunches the app. The
 * extras written by jniMethod17 name the activity class, title, message, alarm id and icon. The
 * alarm id is used as the notification id and as the request code of the launch intent, and it is
 * passed on so the activity can read it back at startup.
 */
package com.renlanix.bruce;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BruceAlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
		// Any failure here, such as missing extras or a class name that cannot be loaded, is
		// printed, and no notification is posted.
		try {
			int alarm_id=-1;
			int icon_id;
			String appClassName;
			Class<?> appClass;
			String title;
			String message;
			
			// Start dressing and blusting alarm notification.
			Log.i("Bruce NDK", "BruceAlarmReceiver: onReceive()"); 
			NotificationManager mNotificationManager = 
				(NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();

			Bundle extras = intent.getExtras();
			appClassName = extras.getString("app_class_name");
			appClass = Class.forName(appClassName);
			title = extras.getString("alarm_title");
			message = extras.getString("alarm_message");
			// getInt yields 0 when the key is absent.
			alarm_id = extras.getInt("alarm_id");
			icon_id = extras.getInt("icon_id");

			Notification notification = new Notification(icon_id,title,when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;

			// Add a triggering intent to the notification. When this is set 
			// properly, the alarm notification icon will launch the app!
			Intent notificationIntent = new Intent(context, appClass);
			// When an instance of the activity is already on top, these flags reuse it and deliver
			// the intent to onNewIntent rather than starting a new copy.
			notificationIntent.setFlags(
					 Intent.FLAG_ACTIVITY_SINGLE_TOP
					|Intent.FLAG_ACTIVITY_CLEAR_TOP );
			notificationIntent.putExtra("alarm_id", alarm_id);
			PendingIntent contentIntent = PendingIntent.getActivity
				(context, alarm_id, notificationIntent, 0);
			
			notification.setLatestEventInfo(
					context, title,message, contentIntent);
			
			// launch the notification, with alarm_id, to make it unique
			mNotificationManager.notify(alarm_id,notification);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
}
