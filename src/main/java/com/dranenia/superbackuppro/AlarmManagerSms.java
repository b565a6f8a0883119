/*
 * Alarm receiver whose every firing starts the BackupSms service.
 */
package com.dranenia.superbackuppro;

public class AlarmManagerSms extends BackupAlarm {

	public AlarmManagerSms() {
		super(BackupSms.class);
	}
}
