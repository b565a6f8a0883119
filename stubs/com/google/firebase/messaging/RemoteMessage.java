/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage. It is read from a Bundle: the keys
 * "notification.title" and "notification.body" make its notification part (absent when neither
 * is given), and every other key is a data pair.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	static final String TITLE = "notification.title";
	static final String BODY = "notification.body";

	private final Notification notification;
	private final Map<String, String> data = new HashMap<String, String>();

	public RemoteMessage(Bundle extras) {
		for (String key : extras.keySet()) {
			if (!key.equals(TITLE) && !key.equals(BODY)) {
				// Any value type becomes text through String.valueOf here, a null value becoming
				// "null".
				data.put(key, String.valueOf(extras.get(key)));
			}
		}
		boolean hasNotification = extras.containsKey(TITLE) || extras.containsKey(BODY);
		notification = hasNotification
				? new Notification(extras.getString(TITLE), extras.getString(BODY)) : null;
	}

	public Notification getNotification() {
		return notification;
	}

	public Map<String, String> getData() {
		return data;
	}

	public static final class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
