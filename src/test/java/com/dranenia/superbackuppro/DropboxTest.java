/*
 * Robolectric tests of the Dropbox paths: sign-in from the preference screen and Main, restore
 * through a Dropbox listing and download, and an upload from a backup service. Before each test,
 * Util.requestConfig is swapped for one whose HTTP requestor is FakeDropbox, so clients from
 * Util.getDBClient are served from its files map. Setting failing makes the listing or download
 * end in error, as the toasts show. Both the swapped config and AuthActivity.result are static, so
 * @After puts them back for the next test.
 */
package com.dranenia.superbackuppro;

import static com.dranenia.superbackuppro.Flows.backup;
import static com.dranenia.superbackuppro.Flows.choose;
import static com.dranenia.superbackuppro.Flows.click;
import static com.dranenia.superbackuppro.Flows.fileList;
import static com.dranenia.superbackuppro.Flows.folder;
import static com.dranenia.superbackuppro.Flows.notificationText;
import static com.dranenia.superbackuppro.Flows.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("backup_pref", 0);
	private final FakeDropbox dropbox = new FakeDropbox();
	/**
	 * The shared config that was in place before the swap.
	 */
	private DbxRequestConfig realConfig;

	@Before
	public void useFakeDropbox() {
		// AsyncTasks run inline, so listing and download callbacks finish before a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		realConfig = Util.requestConfig;
		Util.requestConfig = DbxRequestConfig.newBuilder("test").withHttpRequestor(dropbox).build();
	}

	@After
	public void restore() {
		Util.requestConfig = realConfig;
		// Cleared so that a sign-in result from one test does not reach the next.
		AuthActivity.result = null;
	}

	@Test
	public void enablingNeedsTheDropboxAppAndThenStartsSignIn() {
		ScheduledPreference screen = Robolectric.buildActivity(ScheduledPreference.class).setup().get();
		clickEnable(screen);
		assertEquals("Dropbox App not found.", ShadowToast.getTextOfLatestToast());
		// Without the Dropbox app installed, nothing is started; only the toast appears.
		assertNull(shadowOf(app).getNextStartedActivity());

		installDropboxApp();
		clickEnable(screen);
		// Once the package is installed, the next start is Dropbox's AuthActivity.
		assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReturnedOrStoredTokenTurnsDropboxOnAndDisablingKeepsItOff() {
		// A sign-in result waiting at setup turns Dropbox on for the preference screen, with all
		// four upload ticks enabled.
		AuthActivity.result = signedIn();
		ActivityController<ScheduledPreference> controller = Robolectric.buildActivity(ScheduledPreference.class).setup();
		ScheduledPreference screen = controller.get();
		assertTrue(settings.getBoolean("db_backup", false));
		assertTicks(screen, true);

		installDropboxApp();
		// With Dropbox on, the same preference signs out. After a pause and resume, db_backup is
		// false, the token is gone and the ticks are disabled.
		clickEnable(screen);
		controller.pause().resume();
		assertFalse(settings.getBoolean("db_backup", true));
		assertNull(settings.getString("access-token", null));
		assertTicks(screen, false);
		assertEquals("Enable Backup to Dropbox", screen.findPreference("enable_db").getTitle());

		// A stored token alone is enough to turn Dropbox back on at the next resume.
		settings.edit().putString("access-token", "token").commit();
		controller.pause().resume();
		assertTrue(settings.getBoolean("db_backup", false));
		assertTicks(screen, true);
	}

	@Test
	public void mainStartsSignInAndKeepsTheTokenItReturns() {
		// With db_backup on and no token stored, Main starts sign-in during setup.
		settings.edit().putBoolean("db_backup", true).putBoolean("showhelp", false).commit();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		AuthActivity.result = signedIn();
		main.pause().resume();
		// The stored token is the ACCESS_SECRET value from signedIn, since the ACCESS_TOKEN there
		// is the literal oauth2:.
		assertEquals("token", settings.getString("access-token", null));
	}

	@Test
	public void restoreFromDropboxOffersTheTypesFilesAndOpensTheDownload() throws Exception {
		settings.edit().putString("access-token", "token").commit();
		byte[] vCard = "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n".getBytes();
		dropbox.files.put("contacts_2024_01_01_00_00_00.vcf", vCard);
		// A logs file sits in the same Dropbox listing and must be left out of the contacts list.
		dropbox.files.put("logs_2024_01_01_00_00_00.xml", "<alllogs count=\"0\"/>".getBytes());
		Contacts screen = Robolectric.buildActivity(Contacts.class).setup().get();

		click(screen, "Restore");
		// R.id.rate chooses Dropbox in the location dialog.
		choose(R.id.rate);
		assertEquals(1, fileList().getCount());
		pick("contacts_2024_01_01_00_00_00.vcf");

		File file = new File(folder("Contacts"), "contacts_2024_01_01_00_00_00.vcf");
		// The download lands in the local Contacts folder under the remote name, and the file is
		// then opened.
		assertArrayEquals(vCard, Files.readAllBytes(file.toPath()));
		assertEquals(Uri.fromFile(file), shadowOf(screen).getNextStartedActivity().getData());
	}

	@Test
	public void dropboxWithoutSignInOrReachNeverHandsOnAFile() {
		Contacts screen = Robolectric.buildActivity(Contacts.class).setup().get();
		click(screen, "Restore");
		choose(R.id.rate);
		// No stored token: the auth toast appears and no listing is made.
		assertEquals("Dropbox Authentication Required, Please authenticate again.", ShadowToast.getTextOfLatestToast());

		settings.edit().putString("access-token", "token").commit();
		dropbox.failing = true;
		click(screen, "Restore");
		choose(R.id.rate);
		// The listing fails, giving one generic toast.
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

		dropbox.failing = false;
		dropbox.files.put("contacts_2024_01_01_00_00_00.vcf", new byte[1]);
		click(screen, "Restore");
		choose(R.id.rate);
		// The listing succeeds and then the download fails, giving the third toast and no viewer.
		dropbox.failing = true;
		pick("contacts_2024_01_01_00_00_00.vcf");
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aBackupUploadsWithoutHoldingTheMainThread() throws Exception {
		settings.edit().putString("access-token", "token").putBoolean("db_backup", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("db_sms", true).commit();
		TestProvider.at("sms", "address", "person", "date", "body", "type", "read", "service_center").rows
				.addRow(new Object[] {"5550101", "3", "1700000000000", "Hello", "1", "1", null});
		// The upload's route to Dropbox waits for the test, then leads to a closed port on this machine.
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean held = new AtomicBoolean();
		// Binding port 0 and then closing it leaves a free port with nothing listening, so
		// connecting through it is refused.
		ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port.close();
		final Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port.getLocalPort()));
		ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// The upload's connection has asked for a route.
				reached.countDown();
				try {
					// held becomes true if this call waits the full 5 seconds without release.
					// That happens only if it runs on the main thread, since release is counted
					// down only after backup returns.
					held.set(!release.await(5, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					held.set(true);
				}
				return Collections.singletonList(closed);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			backup(BackupSms.class);
			// Reached only after backup returns, which happens before the upload's route is chosen
			// only if the upload runs in the background.
			release.countDown();
			assertTrue(reached.await(5, TimeUnit.SECONDS));
			assertFalse("the upload held the main thread", held.get());
			// The upload ends when the closed port refuses it.
			for (int i = 0; i < 50 && !notificationText(3).endsWith("is saved on your phone only"); i++) {
				// Polls for up to 50 × 100 ms = 5 seconds for the failure notice.
				Thread.sleep(100);
			}
			assertTrue(notificationText(3).endsWith("is saved on your phone only"));
		} finally {
			// Restored even if an assertion fails, since the default selector is process-wide.
			ProxySelector.setDefault(system);
		}
	}

	/** What Dropbox's sign-in hands back. */
	private static Intent signedIn() {
		return new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "token").putExtra("UID", "1");
	}

	private void installDropboxApp() {
		PackageInfo dropboxApp = new PackageInfo();
		// Registers a package under the Dropbox app's name with the shadow package manager.
		dropboxApp.packageName = "com.dropbox.android";
		shadowOf(app.getPackageManager()).installPackage(dropboxApp);
	}

	private static void clickEnable(ScheduledPreference screen) {
		Preference enable = screen.findPreference("enable_db");
		// Invokes the click listener directly, as a tap on the preference would.
		enable.getOnPreferenceClickListener().onPreferenceClick(enable);
	}

	private static void assertTicks(ScheduledPreference screen, boolean enabled) {
		for (String tick : new String[] {"db_contact", "db_log", "db_sms", "db_bookmark"}) {
			// The tick name serves as the failure message.
			assertEquals(tick, enabled, screen.findPreference(tick).isEnabled());
		}
	}
}
