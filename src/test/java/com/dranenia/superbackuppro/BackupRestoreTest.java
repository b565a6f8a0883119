/*
 * Robolectric tests that run each backup service through the Flows helpers and read what it wrote
 * to the backup folders and notifications. They also drive the screens' Restore, Delete and Email
 * buttons through the file picker. Each TestProvider registers rows under a provider authority:
 * its rows feed a backup, and its inserted list collects what a restore writes back. The round
 * trips therefore check that every column survives backup and restore, with nulls coming back as
 * empty strings.
 */
package com.dranenia.superbackuppro;

import static com.dranenia.superbackuppro.Flows.backup;
import static com.dranenia.superbackuppro.Flows.choose;
import static com.dranenia.superbackuppro.Flows.click;
import static com.dranenia.superbackuppro.Flows.fileList;
import static com.dranenia.superbackuppro.Flows.folder;
import static com.dranenia.superbackuppro.Flows.notificationText;
import static com.dranenia.superbackuppro.Flows.onlyFile;
import static com.dranenia.superbackuppro.Flows.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Runs AsyncTasks on the calling thread, so restore results are visible as soon as a click
	 * returns.
	 */
	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void contactBackupWritesEveryVCardAndRestoreOpensTheFile() throws Exception {
		TestProvider contacts = TestProvider.at("com.android.contacts", ContactsContract.Contacts.LOOKUP_KEY);
		contacts.rows.addRow(new Object[] {"ann"});
		contacts.rows.addRow(new Object[] {"bob"});
		contacts.vCards.put("ann", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
		// Each lookup key is paired with the vCard text the backup is expected to write for it.
		contacts.vCards.put("bob", "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n");

		backup(BackupContact.class);

		File file = onlyFile("Contacts");
		assertTrue(file.getName().startsWith("contacts_") && file.getName().endsWith(".vcf"));
		// The file is the vCards concatenated in row order, ann then bob.
		assertEquals(contacts.vCards.get("ann") + contacts.vCards.get("bob"), new String(Files.readAllBytes(file.toPath())));
		// Notification ids per type, as notificationText uses them: contacts 1, logs 2, SMS 3,
		// bookmarks 4.
		assertEquals("2 contacts backed up", notificationText(1));

		Contacts screen = Robolectric.buildActivity(Contacts.class).setup().get();
		String last = ((TextView) screen.findViewById(R.id.last)).getText().toString();
		assertEquals("Last Backup - " + screen.getSharedPreferences("backup_pref", 0).getString("contactbackup", null), last);
		// Guards against the label matching only because neither the preference nor the label has
		// a date.
		assertNotEquals("Last Backup - null", last);

		click(screen, "Restore");
		// R.id.cancel chooses the local backup folder in the location dialog; the Dropbox tests
		// use R.id.rate for Dropbox.
		choose(R.id.cancel);
		pick(file.getName());
		// Restoring contacts inserts no rows; it hands the .vcf file to a viewer through
		// ACTION_VIEW.
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/x-vcard", view.getType());
		assertEquals(Uri.fromFile(file), view.getData());
	}

	@Test
	public void contactBackupWithNoContactsWritesNoFile() {
		TestProvider.at("com.android.contacts", ContactsContract.Contacts.LOOKUP_KEY);

		backup(BackupContact.class);

		assertEquals("Add some contacts and try again", notificationText(1));
		// The folder must still exist, since listFiles on a missing folder would return null.
		assertEquals(0, folder("Contacts").listFiles().length);
	}

	@Test
	public void callLogsRoundTrip() {
		TestProvider logs = TestProvider.at("call_log", "number", "name", "date", "type", "new", "duration");
		logs.rows.addRow(new Object[] {"5550101", "Ann", "1700000000000", "1", "0", "42"});
		// A null name must come back as an empty string, as the second assertRow checks.
		logs.rows.addRow(new Object[] {"5550102", null, "1700000100000", "2", "1", "7"});

		backup(BackupCallLogs.class);
		assertEquals("2 logs backed up", notificationText(2));
		restore(Robolectric.buildActivity(CallLogs.class).setup().get(), "Logs");

		assertEquals(2, logs.inserted.size());
		// assertRow also checks the column count, so restore writes exactly these six columns.
		assertRow(logs.inserted.get(0), "number", "5550101", "date", "1700000000000", "duration", "42",
				"type", "1", "new", "0", "name", "Ann");
		assertRow(logs.inserted.get(1), "number", "5550102", "date", "1700000100000", "duration", "7",
				"type", "2", "new", "1", "name", "");
	}

	@Test
	public void smsRoundTrip() {
		TestProvider sms = TestProvider.at("sms", "address", "person", "date", "body", "type", "read", "service_center");
		// The body holds <, > and &, which must survive being written to and parsed from XML.
		sms.rows.addRow(new Object[] {"5550101", "3", "1700000000000", "Hello <there> & bye", "1", "1", "+15550000"});
		sms.rows.addRow(new Object[] {"5550102", null, "1700000100000", "Sent one", "2", "0", null});
		// Null address and body, both restored as empty strings.
		sms.rows.addRow(new Object[] {null, null, "1700000200000", null, "3", "1", null});

		backup(BackupSms.class);
		assertEquals("3 SMS backed up", notificationText(3));
		restore(Robolectric.buildActivity(Sms.class).setup().get(), "Sms");

		assertEquals(3, sms.inserted.size());
		assertRow(sms.inserted.get(0), "address", "5550101", "date", "1700000000000", "type", "1",
				"body", "Hello <there> & bye", "read", "1", "service_center", "+15550000", "person", "3");
		assertRow(sms.inserted.get(1), "address", "5550102", "date", "1700000100000", "type", "2",
				"body", "Sent one", "read", "0", "service_center", "", "person", "");
		assertRow(sms.inserted.get(2), "address", "", "date", "1700000200000", "type", "3",
				"body", "", "read", "1", "service_center", "", "person", "");
	}

	@Test
	public void bookmarksRoundTrip() {
		TestProvider browser = TestProvider.at("browser", "title", "visits", "date", "url", "bookmark");
		browser.rows.addRow(new Object[] {"Example", "4", "1700000000000", "https://example.com/", "1"});
		browser.rows.addRow(new Object[] {"Other", "0", null, "https://example.org/", "1"});
		// A null title and date, both restored as empty strings.
		browser.rows.addRow(new Object[] {null, "0", null, "https://example.net/", "1"});

		backup(BackupBookmark.class);
		assertEquals("3 Bookmarks backed up", notificationText(4));
		restore(Robolectric.buildActivity(Bookmark.class).setup().get(), "Bookmark");

		assertEquals(3, browser.inserted.size());
		assertRow(browser.inserted.get(0), "title", "Example", "visits", "4", "date", "1700000000000",
				"url", "https://example.com/", "bookmark", "1");
		assertRow(browser.inserted.get(1), "title", "Other", "visits", "0", "date", "",
				"url", "https://example.org/", "bookmark", "1");
		assertRow(browser.inserted.get(2), "title", "", "visits", "0", "date", "",
				"url", "https://example.net/", "bookmark", "1");
	}

	@Test
	public void aBackupThatCannotWriteItsFileSaysSoAndKeepsNoDate() throws Exception {
		TestProvider contacts = TestProvider.at("com.android.contacts", ContactsContract.Contacts.LOOKUP_KEY);
		contacts.rows.addRow(new Object[] {"ann"});
		contacts.vCards.put("ann", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
		TestProvider.at("call_log", "number", "name", "date", "type", "new", "duration").rows
				.addRow(new Object[] {"5550101", "Ann", "1700000000000", "1", "0", "42"});
		TestProvider.at("sms", "address", "person", "date", "body", "type", "read", "service_center").rows
				.addRow(new Object[] {"5550101", "3", "1700000000000", "Hello", "1", "1", null});
		TestProvider.at("browser", "title", "visits", "date", "url", "bookmark").rows
				.addRow(new Object[] {"Example", "4", "1700000000000", "https://example.com/", "1"});
		Object[][] backups = {
				{BackupContact.class, "Contacts", 1, "contactbackup", "Not every contact could be backed up"},
				{BackupCallLogs.class, "Logs", 2, "calllogbackup", "The backup file could not be written"},
				{BackupSms.class, "Sms", 3, "smsbackup", "The backup file could not be written"},
				{BackupBookmark.class, "Bookmark", 4, "bookmarkbackup", "The backup file could not be written"}};

		// Each type in turn. For SMS, for example, notification 3 must report the write failure
		// and smsbackup must stay unset, so the screen keeps showing Never.
		for (Object[] backup : backups) {
			// A file where the backup folder belongs: nothing can be written into it.
			File folder = folder((String) backup[1]);
			// The parent must exist, or createNewFile would throw.
			folder.getParentFile().mkdirs();
			assertTrue(folder.createNewFile());

			backup((Class<? extends Service>) backup[0]);

			assertEquals(backup[4], notificationText((Integer) backup[2]));
			assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("backup_pref", 0)
					.getString((String) backup[3], null));
		}
	}

	@Test
	public void contactBackupClosesTheFileAfterEachContact() {
		TestProvider contacts = TestProvider.at("com.android.contacts", ContactsContract.Contacts.LOOKUP_KEY);
		// Fifty contacts, enough that one leaked file per contact would show up in the count.
		for (int i = 0; i < 50; i++) {
			contacts.rows.addRow(new Object[] {"c" + i});
			contacts.vCards.put("c" + i, "BEGIN:VCARD\nFN:C" + i + "\nEND:VCARD\n");
		}
		// Counts this process's open file descriptors through the Linux /proc file system before
		// the backup.
		int open = new File("/proc/self/fd").list().length;

		backup(BackupContact.class);

		assertEquals("50 contacts backed up", notificationText(1));
		// Fewer than 10 descriptors may be left open after 50 contacts; one left open per contact
		// would exceed that.
		assertTrue(new File("/proc/self/fd").list().length - open < 10);
	}

	@Test
	public void deleteRemovesTheChosenFileAndAMissingFolderListsNothing() throws Exception {
		Bookmark screen = Robolectric.buildActivity(Bookmark.class).setup().get();
		click(screen, "Delete");
		// There is no Bookmark folder yet, so the dialog lists nothing instead of failing.
		assertEquals(0, fileList().getCount());

		folder("Bookmark").mkdirs();
		File kept = new File(folder("Bookmark"), "bookmark_2024_01_01_00_00_00.xml");
		File chosen = new File(folder("Bookmark"), "bookmark_2024_02_01_00_00_00.xml");
		assertTrue(kept.createNewFile() && chosen.createNewFile());
		// Two files now exist; only the chosen one should go.
		click(screen, "Delete");
		pick(chosen.getName());

		assertFalse(chosen.exists());
		assertTrue(kept.exists());
		assertEquals(chosen.getName() + " deteled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailSendsTheChosenFile() throws Exception {
		folder("Contacts").mkdirs();
		File file = new File(folder("Contacts"), "contacts_2024_01_01_00_00_00.vcf");
		assertTrue(file.createNewFile());
		Contacts screen = Robolectric.buildActivity(Contacts.class).setup().get();

		click(screen, "Email");
		choose(R.id.cancel);
		pick(file.getName());

		// The started activity is the chooser; the send intent sits inside it as EXTRA_INTENT.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Contact Backup", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Restores the only backup of a type through the screen's Restore, from local storage. */
	private static void restore(Activity screen, String type) {
		File file = onlyFile(type);
		click(screen, "Restore");
		choose(R.id.cancel);
		pick(file.getName());
	}

	private static void assertRow(ContentValues row, String... pairs) {
		// Pairs are column then value; the size check rejects any extra column the restore adds.
		assertEquals(pairs.length / 2, row.size());
		for (int i = 0; i < pairs.length; i += 2) {
			// The column name serves as the failure message.
			assertEquals(pairs[i], pairs[i + 1], row.getAsString(pairs[i]));
		}
	}
}
