/*
 * Subclasses fix the service when they are constructed. SetAlarm and CancelAlarm both build the
 * same PendingIntent, so a cancel matches the alarm that a set scheduled.
 */
package com.dranenia.superbackuppro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A repeating alarm that fires this receiver, which starts one backup service; the
 * AlarmManager* receivers each name theirs.
 */
public abstract class BackupAlarm extends BroadcastReceiver {

	private final Class<? extends Service> backup;

	BackupAlarm(Class<? extends Service> backup) {
		this.backup = backup;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, backup));
	}

	public void SetAlarm(Context context, long triggerAt, long interval) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, alarmIntent(context));
	}

	public void CancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent(context));
	}

	/**
	 * Keyed by the runtime subclass, so each type's alarm is separate. Calling SetAlarm again with
	 * an equal intent replaces the earlier alarm rather than adding a second one.
	 */
	private PendingIntent alarmIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, getClass()), 0);
	}
}
