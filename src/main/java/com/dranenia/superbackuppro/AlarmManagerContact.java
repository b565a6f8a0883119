/*
 * Alarm receiver whose every firing starts the BackupContact service.
 */
package com.dranenia.superbackuppro;

public class AlarmManagerContact extends BackupAlarm {

	public AlarmManagerContact() {
		super(BackupContact.class);
	}
}
