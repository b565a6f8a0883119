/*
 * Robolectric tests of scheduled backups. A ScheduledPreference list value is an interval in days,
 * with "0" meaning none. Each non-zero choice sets one alarm whose intent names an AlarmManager
 * class. Firing that alarm starts the matching Backup service. A boot broadcast rebuilds the
 * alarms from the saved values alone.
 */
package com.dranenia.superbackuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	/**
	 * One day in milliseconds, 86,400,000. The 24L keeps the arithmetic in long, so 3 * DAY is
	 * 259,200,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Observes the alarms the app sets through the system AlarmManager of this test's fresh
	 * application.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void eachListSetsAndCancelsTheAlarmThatStartsItsBackup() {
		ScheduledPreference screen = Robolectric.buildActivity(ScheduledPreference.class).setup().get();
		// Each row holds a preference key, the class the alarm's intent names, and the service
		// that firing the alarm starts.
		String[][] sets = {{"backup_contact", "AlarmManagerContact", "BackupContact"},
				{"backup_log", "AlarmManagerLog", "BackupCallLogs"},
				{"backup_sms", "AlarmManagerSms", "BackupSms"},
				{"backup_bookmark", "AlarmManagerBook", "BackupBookmark"}};
		for (String[] set : sets) {
			ListPreference list = (ListPreference) screen.findPreference(set[0]);
			// Calls the change listener directly, as a user choosing 3 days would.
			list.getOnPreferenceChangeListener().onPreferenceChange(list, "3");
			assertEquals("Every 3 day(s)", list.getSummary());
			// Exactly one alarm each round, because the previous row's alarm was cancelled by "0"
			// before the next row began.
			assertEquals(1, alarms.getScheduledAlarms().size());
			ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
			assertEquals(3 * DAY, alarm.interval);
			assertEquals(name(set[1]), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

			// Firing sends the alarm's pending intent. Idling the main looper then lets it start
			// the backup service.
			alarms.fireAlarm(alarm);
			Flows.idle();
			assertEquals(name(set[2]), shadowOf(app).getNextStartedService().getComponent().getClassName());

			list.getOnPreferenceChangeListener().onPreferenceChange(list, "0");
			assertEquals("Never", list.getSummary());
			assertTrue(alarms.getScheduledAlarms().isEmpty());
		}
	}

	@Test
	public void bootSetsTheAlarmsOfTheChosenSetsOnly() {
		// Sets contact to 1 day, logs to off and bookmarks to 15 days, and leaves SMS unset.
		// commit writes synchronously, so the values are saved before boot.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("backup_contact", "1").putString("backup_log", "0").putString("backup_bookmark", "15").commit();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Flows.idle();

		Map<String, Long> set = new HashMap<String, Long>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			set.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval);
		}
		Map<String, Long> expected = new HashMap<String, Long>();
		expected.put(name("AlarmManagerContact"), DAY);
		expected.put(name("AlarmManagerBook"), 15 * DAY);
		// Map equality rejects any alarm for logs or SMS, and any wrong interval, such as
		// bookmarks needing 15 × 86,400,000 = 1,296,000,000.
		assertEquals(expected, set);
	}

	/**
	 * Qualifies a class name with the app's package.
	 */
	private static String name(String simpleName) {
		return "com.dranenia.superbackuppro." + simpleName;
	}
}
