/*
 * Alarm receiver whose every firing starts the BackupCallLogs service.
 */
package com.dranenia.superbackuppro;

public class AlarmManagerLog extends BackupAlarm {

	public AlarmManagerLog() {
		super(BackupCallLogs.class);
	}
}
