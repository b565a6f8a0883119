/*
 * Alarm receiver whose every firing starts the BackupBookmark service.
 */
package com.dranenia.superbackuppro;

public class AlarmManagerBook extends BackupAlarm {

	public AlarmManagerBook() {
		super(BackupBookmark.class);
	}
}
