package com.dranenia.superbackuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app: Main under Robolectric, its host here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void firstLaunchOpensHelpAndTheNextDoesNot() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Help.class.getName(), nextStarted(main).getComponent().getClassName());

		// Help clears the flag, so the next launch opens Main alone.
		Robolectric.buildActivity(Help.class).setup();
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void buttonsOpenTheirScreensAndBackClosesTheMenuFirst() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		nextStarted(main);

		String[][] buttons = {{"Contacts", Contacts.class.getName()}, {"Call Logs", CallLogs.class.getName()},
				{"SMS", Sms.class.getName()}, {"Bookmarks", Bookmark.class.getName()},
				{"Schedule", ScheduledPreference.class.getName()}, {"About", About.class.getName()},
				{"Help", Help.class.getName()}};
		for (String[] button : buttons) {
			assertTrue(button(main, button[0]).performClick());
			assertEquals(button[1], nextStarted(main).getComponent().getClassName());
		}

		button(main, "Menu").performClick();
		assertTrue(main.menu.isMenuShowing());
		main.onBackPressed();
		assertFalse(main.menu.isMenuShowing());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static Button button(Activity activity, String text) {
		return find((ViewGroup) activity.getWindow().getDecorView(), text);
	}

	private static Button find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof ViewGroup) {
				Button found = find((ViewGroup) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
