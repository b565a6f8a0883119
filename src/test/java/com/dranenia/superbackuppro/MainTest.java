package com.dranenia.superbackuppro;

import static com.dranenia.superbackuppro.Flows.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: Main under Robolectric, its host here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void firstLaunchOpensHelpAndTheNextDoesNot() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Help.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Help clears the flag, so the next launch opens Main alone.
		Robolectric.buildActivity(Help.class).setup();
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void buttonsOpenTheirScreensAndBackClosesTheMenuFirst() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).getNextStartedActivity();
		assertOpens(main, "Contacts", Contacts.class);
		assertOpens(main, "Call Logs", CallLogs.class);
		assertOpens(main, "SMS", Sms.class);
		assertOpens(main, "Bookmarks", Bookmark.class);

		click(main, "Menu");
		assertTrue(main.menu.isMenuShowing());
		assertOpens(main, "Schedule", ScheduledPreference.class);
		assertOpens(main, "About", About.class);
		assertOpens(main, "Help", Help.class);

		main.onBackPressed();
		assertFalse(main.menu.isMenuShowing());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	private static void assertOpens(Main main, String button, Class<?> screen) {
		click(main, button);
		assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
