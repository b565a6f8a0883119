package com.dranenia.superbackuppro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging messages and posts each one as a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFireBaseMsgService";

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage
	 *            Object representing the message received from Firebase Cloud
	 *            Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// A data-only message has no notification part to show.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		if (notification != null) {
			sendNotification(notification.getBody(), notification.getTitle(), remoteMessage.getData());
		}
	}

	/**
	 * Create and show a simple notification containing the received FCM
	 * message.
	 *
	 * @param messageBody
	 *            FCM message body received.
	 */
	private void sendNotification(String messageBody, String messageTitle, Map<String, String> dataMap) {
		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Every data pair becomes an extra on the intent that opens Main, so the main screen
		// receives the message payload.
		for (Map.Entry<String, String> entry : dataMap.entrySet()) {
			Log.d(TAG, "Data: " + entry.getKey() + " : " + entry.getValue());
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		// FLAG_ONE_SHOT lets the tap intent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(messageTitle).setContentText(messageBody)
				.setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed ID of 0 means each new message replaces the previous notification instead of
		// stacking.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}
}
