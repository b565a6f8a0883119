package com.dranenia.superbackuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the tests take as a user and the system would.
 */
final class Flows {

	private Flows() {
	}

	static File folder(String type) {
		// Each backup type has its own folder under external storage, for example "Super Backup
		// Pro/Sms".
		return new File(Environment.getExternalStorageDirectory(), "Super Backup Pro/" + type);
	}

	/** Starts a backup service and lets its work finish. */
	static void backup(Class<? extends Service> service) {
		Robolectric.buildService(service).create();
		idle();
	}

	static void idle() {
		// Runs what is queued on the main looper, so work posted by a service or click has
		// finished before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The only file of a backup folder. */
	static File onlyFile(String type) {
		// listFiles gives null when the folder is missing, so this fails with
		// NullPointerException, not an assertion.
		File[] files = folder(type).listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	static String notificationText(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Clicks the button that shows this text, as a user does. */
	static void click(Activity activity, String text) {
		// The assertion message is the button text and fires when the click has no listener; a
		// text no button shows gives null and a NullPointerException.
		assertTrue(text, button((ViewGroup) activity.getWindow().getDecorView(), text).performClick());
		idle();
	}

	static Button button(ViewGroup group, String text) {
		// Depth first in child order: a matching button is returned before any later sibling's
		// children are searched.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// contentEquals compares characters, so styled text matches too.
			if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
			Button found = child instanceof ViewGroup ? button((ViewGroup) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Answers FileLoader's Local or Dropbox question: R.id.cancel is Local, R.id.rate Dropbox. */
	static void choose(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/** The file list of the latest dialog. */
	static ListView fileList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (ListView) dialog.findViewById(R.id.listView1);
	}

	/** Picks a name in the latest file list, and lets what it starts finish. */
	static void pick(String name) {
		ListView list = fileList();
		for (int i = 0; i < list.getCount(); i++) {
			// Items must equal the name exactly; the first match is clicked, with no item view.
			if (list.getItemAtPosition(i).equals(name)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}
}
