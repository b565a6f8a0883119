/*
 * Posts a backup notice that opens Main when tapped and clears itself once tapped; the caller
 * supplies the id, ticker, title, text and a Context for resources and the notification service.
 */
package com.dranenia.superbackuppro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class NotifyMe {
	NotificationManager myNotificationManager;
	
	public void notifyBackup(int notification_id, String ticker, String title, String content, Context context){
		Intent notificationIntent = 
		    new Intent(context.getApplicationContext(), 
		    		Main.class);


		// Request code and flags are fixed and the intent carries no extras, so every call builds
		// the same PendingIntent to Main.
		int requestID = 1;
		int flags = 0; 
		PendingIntent contentIntent = 
		PendingIntent.getActivity(context, requestID, 
		notificationIntent, flags);

		myNotificationManager = 
				(NotificationManager)context.
				getSystemService(Context.NOTIFICATION_SERVICE);

		Resources res = context.getResources();
		NotificationCompat.Builder builder = 
		     new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent)
		            .setTicker(ticker)
		            .setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
		            .setContentTitle(title)
		            .setContentText(content); 

		builder.setSmallIcon(R.drawable.ic_launcher)
		  .setLargeIcon(BitmapFactory.decodeResource(res,
		     R.drawable.ic_launcher));

		Notification notification = builder.build();

		// A call with an id already on screen replaces that notification instead of adding
		// another.
		myNotificationManager.notify(notification_id, notification);
	}
}
