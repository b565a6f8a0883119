/*
 * Runs the scheduled-backup settings screen: one interval list each for contacts, call logs, SMS
 * and bookmarks, plus an entry that switches Dropbox upload on or off. Intervals live in the
 * default shared preferences as strings of days, with "0" meaning never; each change listener
 * cancels that dataset's alarm and, for a non-zero choice, schedules a repeating one. Dropbox
 * state lives separately in the "backup_pref" file as the db_backup flag and access-token: a click
 * on enable_db goes to onDBAllow, which either clears both or starts OAuth sign-in, and onResume
 * stores the returned token and calls initScreen.
 */
package com.dranenia.superbackuppro;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;

import java.util.Calendar;

/**
 * Scheduled backup menu, for various datasets.
 */
public class ScheduledPreference extends PreferenceActivity {

	/**
	 * Kept as a field because onDBAllow and initScreen retitle it after onCreate has returned.
	 */
	Preference enable_db;
	static final int REQUEST_LINK_TO_DBX = 0x400;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.scheduledprefs);

		final ListPreference backup_contact = (ListPreference) findPreference("backup_contact");
		final ListPreference backup_log = (ListPreference) findPreference("backup_log");
		final ListPreference backup_sms = (ListPreference) findPreference("backup_sms");
		final ListPreference backup_bookmark = (ListPreference) findPreference("backup_bookmark");
		enable_db = findPreference("enable_db");

		SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as "0", so an interval never chosen shows Never; otherwise the
		// summary names the stored number of days.
		if (def.getString("backup_contact", "0").equals("0")) {
			backup_contact.setSummary("Never");
		} else {
			backup_contact.setSummary(
					"Every " + def.getString("backup_contact", "0") + " days(s)");
		}

		if (def.getString("backup_log", "0").equals("0")) {
			backup_log.setSummary("Never");
		} else {
			backup_log.setSummary("Every " + def.getString("backup_log", "0") + " days(s)");
		}

		if (def.getString("backup_sms", "0").equals("0")) {
			backup_sms.setSummary("Never");
		} else {
			backup_sms.setSummary("Every " + def.getString("backup_sms", "0") + " days(s)");
		}
		
		if (def.getString("backup_bookmark", "0").equals("0")) {
			backup_bookmark.setSummary("Never");
		} else {
			backup_bookmark.setSummary("Every " + def.getString("backup_bookmark", "0") + " days(s)");
		}

		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);

		// With Dropbox upload off, the four per-dataset Dropbox checkboxes are greyed out; when it
		// is on they keep the enabled state declared in the preference XML.
		if (settings.getBoolean("db_backup", false)) {
			enable_db.setTitle("Disable Backup to Dropbox");
			enable_db.setSummary("Backup to Dropbox is enabled. Whenever a backup is performed "
					+ "the file will be backedup to your Dropbox account as well.");
		} else {
			CheckBoxPreference con = (CheckBoxPreference) findPreference("db_contact");
			CheckBoxPreference log = (CheckBoxPreference) findPreference("db_log");
			CheckBoxPreference sms = (CheckBoxPreference) findPreference("db_sms");
			CheckBoxPreference book = (CheckBoxPreference) findPreference("db_bookmark");
			con.setEnabled(false);
			log.setEnabled(false);
			sms.setEnabled(false);
			book.setEnabled(false);
		}

		backup_contact.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// The new value is the selected entry's value string: a day count, or "0" for
				// never.
				String val = (String) value;
				if (val.equals("0")) {
					AlarmManagerContact alarm = new AlarmManagerContact();
					alarm.CancelAlarm(ScheduledPreference.this);
					backup_contact.setSummary("Never");
				} else {
					AlarmManagerContact alarm = new AlarmManagerContact();
					// Cancelling first on both paths means Never stops the schedule and any other
					// choice restarts it from scratch.
					alarm.CancelAlarm(ScheduledPreference.this);
					Calendar calendar = Calendar.getInstance();

					calendar.setTimeInMillis(System.currentTimeMillis());
					// The first run is set for 23:59:00 today; the other lists use 23:58, 23:57
					// and 23:56, so the four datasets start a minute apart. The computed time is
					// earlier than now when the choice is made after that minute.
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 0);

					long triggerTime = calendar.getTimeInMillis();

					if (alarm != null) {
						// Interval in milliseconds is days times 86,400,000, so "7" gives
						// 604,800,000.
						long repeat = Integer.parseInt(val) * 1000 * 60 * 60 * 24;
						alarm.SetAlarm(ScheduledPreference.this, triggerTime, repeat);
					}

					backup_contact.setSummary("Every " + val + " day(s)");
				}
				// The listener saves the choice itself with setValue, which also updates the
				// list's selection, because returning false tells the framework not to store the
				// new value.
				backup_contact.setValue(val);
				return false; // This means to not override values.
			}
		});

		// Same steps as the contact list, with the call-log alarm class and a 23:58 start.
		backup_log.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				String val = (String) value;
				if(val.equals("0")){
					AlarmManagerLog alarm = new AlarmManagerLog();
					alarm.CancelAlarm(ScheduledPreference.this);
					backup_log.setSummary("Never");
				}else{
					AlarmManagerLog alarm = new AlarmManagerLog();
					alarm.CancelAlarm(ScheduledPreference.this);
					Calendar calendar = Calendar.getInstance();

					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 58);
					calendar.set(Calendar.SECOND, 0);

					long triggerTime = calendar.getTimeInMillis();

					if (alarm != null) {
						long repeat = Integer.parseInt(val) * 1000 * 60 * 60 * 24;
						alarm.SetAlarm(ScheduledPreference.this, triggerTime, repeat);
					}

					backup_log.setSummary("Every " + val + " day(s)");
				}
				backup_log.setValue(val);
				return false; // This means to not override values.
			}
		});

		// Same steps as the contact list, with the SMS alarm class and a 23:57 start.
		backup_sms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				String val = (String) value;
				if(val.equals("0")){
					AlarmManagerSms alarm = new AlarmManagerSms();
					alarm.CancelAlarm(ScheduledPreference.this);
					backup_sms.setSummary("Never");
				}else{
					AlarmManagerSms alarm = new AlarmManagerSms();
					alarm.CancelAlarm(ScheduledPreference.this);
					Calendar calendar = Calendar.getInstance();

					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 57);
					calendar.set(Calendar.SECOND, 0);

					long triggerTime = calendar.getTimeInMillis();

					if (alarm != null) {
						long repeat = Integer.parseInt(val) * 1000 * 60 * 60 * 24;
						alarm.SetAlarm(ScheduledPreference.this, triggerTime, repeat);
					}

					backup_sms.setSummary("Every " + val + " day(s)");
				}
				backup_sms.setValue(val);
				return false; // This means to not override values.
			}
		});
		
		// Same steps as the contact list, with the bookmark alarm class and a 23:56 start.
		backup_bookmark.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				String val = (String) value;
				if (val.equals("0")) {
					AlarmManagerBook alarm = new AlarmManagerBook();
					alarm.CancelAlarm(ScheduledPreference.this);
					backup_bookmark.setSummary("Never");
				} else {
					AlarmManagerBook alarm = new AlarmManagerBook();
					alarm.CancelAlarm(ScheduledPreference.this);
					Calendar calendar = Calendar.getInstance();

					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 56);
					calendar.set(Calendar.SECOND, 0);

					long triggerTime = calendar.getTimeInMillis();

					if (alarm != null) {
						long repeat = Integer.parseInt(val) * 1000 * 60 * 60 * 24;
						alarm.SetAlarm(ScheduledPreference.this, triggerTime, repeat);
					}

					backup_bookmark.setSummary("Every " + val + " day(s)");
				}
				backup_bookmark.setValue(val);
				return false; // This means to not override values.
			}
		});

		enable_db.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// first check if Dropbox is installed
				PackageManager packageManager = getPackageManager();
				// getPackageInfo throws NameNotFoundException when the Dropbox app is not
				// installed, so onDBAllow runs only with the app present.
				try {
					packageManager.getPackageInfo("com.dropbox.android",
							PackageManager.GET_ACTIVITIES);
					onDBAllow();
				} catch (PackageManager.NameNotFoundException e) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Dropbox App not found.", Toast.LENGTH_SHORT);
					toast.show();
				}
				return true;
			}
		});
	}

	/**
	 * Toggles Dropbox upload by the stored db_backup flag: when on, it clears the flag and token
	 * and greys out the four upload checkboxes; when off, it only starts sign-in, and the flag is
	 * set later by initScreen once onResume finds a token.
	 */
	public void onDBAllow() {
		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (settings.getBoolean("db_backup", false)) {
			editor.putBoolean("db_backup", false);
			// Putting null for a key removes it, so the next getString returns its default null
			// and sign-in is needed again.
			editor.putString("access-token", null);
			// Auth keeps the last sign-in's token for the process; forget it too, or onResume
			// would sign back in with it.
			AuthActivity.result = null;
			// commit writes before returning, so the next read of the file already sees the
			// cleared flag and token.
			editor.commit();
			enable_db.setTitle("Enable Backup to Dropbox");
			enable_db.setSummary("Backup to Dropbox is disabled.");

			CheckBoxPreference con = (CheckBoxPreference) findPreference("db_contact");
			CheckBoxPreference log = (CheckBoxPreference) findPreference("db_log");
			CheckBoxPreference sms = (CheckBoxPreference) findPreference("db_sms");
			CheckBoxPreference book = (CheckBoxPreference) findPreference("db_bookmark");
			con.setEnabled(false);
			log.setEnabled(false);
			sms.setEnabled(false);
			book.setEnabled(false);
		} else {
			Auth.startOAuth2Authentication(getApplicationContext(), getString(R.string.app_key));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		// When Util.hasToken reports a token, initScreen runs on every resume; otherwise a token
		// is taken from Auth only if none is stored, and initScreen runs only when that yields
		// one, so returning from a cancelled sign-in leaves the screen unchanged.
		if (!Util.hasToken(getApplicationContext())) {

			String accessToken = settings.getString("access-token", null);

			if (accessToken == null) {
				accessToken = Auth.getOAuth2Token();

				if (accessToken != null) {
					settings.edit().putString("access-token", accessToken).apply();
					initScreen();
				}
			}
		} else {
			initScreen();
		}
	}

	/**
	 * Marks Dropbox upload as on, retitles enable_db, confirms sign-in with a toast and re-enables
	 * the four upload checkboxes that onCreate or onDBAllow disabled.
	 */
	private void initScreen() {
		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("db_backup", true);
		editor.commit();
		enable_db.setTitle("Disable Backup to Dropbox");
		enable_db.setSummary("Backup to Dropbox is enabled. Whenever a backup is performed "
				+ "the file will be backedup to your Dropbox account as well.");

		Toast toast = Toast.makeText(getApplicationContext(), "Signin Successful.",
				Toast.LENGTH_SHORT);
		toast.show();

		CheckBoxPreference con = (CheckBoxPreference) findPreference("db_contact");
		CheckBoxPreference log = (CheckBoxPreference) findPreference("db_log");
		CheckBoxPreference sms = (CheckBoxPreference) findPreference("db_sms");
		CheckBoxPreference book = (CheckBoxPreference) findPreference("db_bookmark");
		con.setEnabled(true);
		log.setEnabled(true);
		sms.setEnabled(true);
		book.setEnabled(true);
	}

}
