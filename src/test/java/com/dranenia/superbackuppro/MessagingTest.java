/*
 * Tests that MyFirebaseMessagingService turns incoming messages into notifications. Messages are
 * delivered as MESSAGING_EVENT intents. Their extras become a RemoteMessage, and startCommand
 * passes it to onMessageReceived.
 */
package com.dranenia.superbackuppro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	@Test
	public void aReceivedMessagePostsANotificationThatOpensMainWithItsData() {
		// Has no notification.title or notification.body, so it carries data only.
		Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("offer", "41");
		Robolectric.buildService(MyFirebaseMessagingService.class, dataOnly).create().startCommand(0, 1);
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("notification.title", "New version").putExtra("notification.body", "Update now")
				.putExtra("offer", "42");
		Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification for two messages shows that the data-only message posted nothing.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New version", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Update now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent saved in the PendingIntent must open Main with the second message's
		// data. Its offer must be 42, not the earlier 41.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), tap.getComponent().getClassName());
		assertEquals("42", tap.getStringExtra("offer"));
	}
}
