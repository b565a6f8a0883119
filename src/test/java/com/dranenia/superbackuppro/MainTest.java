/*
 * Robolectric tests of what launching the app shows. Each test builds activities with setup().
 * Each getNextStartedActivity call consumes the latest recorded start. Robolectric gives every
 * test a fresh app, so each test begins as a first launch, and any app state set in one test
 * carries only to later launches within that same test.
 */
package com.dranenia.superbackuppro;

import static com.dranenia.superbackuppro.Flows.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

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
	public void firstLaunchOpensHelpWhichMakesTheFoldersAndTheNextDoesNot() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// On first launch, Main starts Help as its next activity.
		assertEquals(Help.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Help makes the four backup folders, shows its six pages, and clears the flag, so the next
		// launch opens Main alone.
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		for (String type : new String[] {"Contacts", "Logs", "Sms", "Bookmark"}) {
			assertTrue(type, Flows.folder(type).isDirectory());
		}
		// The adapter's count is the number of pages the ViewPager can show.
		assertEquals(6, ((ViewPager) help.findViewById(R.id.viewpager)).getAdapter().getCount());
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		// Null means the second Main started no activity, because Help cleared the first-launch
		// state.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void buttonsOpenTheirScreensAndBackClosesTheMenuFirst() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Consumes the Help start of this first launch, so each assertOpens checks only the start
		// caused by its own click.
		shadowOf(main).getNextStartedActivity();
		assertOpens(main, "Contacts", Contacts.class);
		assertOpens(main, "Call Logs", CallLogs.class);
		assertOpens(main, "SMS", Sms.class);
		assertOpens(main, "Bookmarks", Bookmark.class);

		// click searches the whole decor view, so Schedule, About and Help are reached only
		// through the menu that this opens.
		click(main, "Menu");
		assertTrue(main.menu.isMenuShowing());
		assertOpens(main, "Schedule", ScheduledPreference.class);
		assertOpens(main, "About", About.class);
		assertOpens(main, "Help", Help.class);

		// Back closes an open menu without finishing. Only the second Back, with the menu shut,
		// finishes Main.
		main.onBackPressed();
		assertFalse(main.menu.isMenuShowing());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndSupportAddress() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		// The first child of the content frame is the page. Its second and third children hold the
		// texts checked next.
		ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Version 1.1", ((TextView) page.getChildAt(1)).getText().toString());
		assertEquals("support@backupapp.example", ((TextView) page.getChildAt(2)).getText().toString());
	}

	/**
	 * Clicks by visible text, then requires that the next started activity is the given screen.
	 */
	private static void assertOpens(Main main, String button, Class<?> screen) {
		click(main, button);
		assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
