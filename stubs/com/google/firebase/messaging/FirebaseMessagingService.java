/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a push service that no
 * reachable registry serves). A message arrives as the extras of an Intent sent to the service
 * (action com.google.firebase.MESSAGING_EVENT); each one is handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			// Runs on the caller's thread here; the real service hands messages to
			// onMessageReceived off the main thread.
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
