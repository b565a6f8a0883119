/*
 * Re-creates four repeating backup alarms from the default preferences, each kind keyed by its own
 * backup_ setting that holds an interval in days. Each nonzero setting schedules its alarm class
 * to start today at a fixed late-evening minute and repeat every that many days. The start times
 * are staggered one minute apart, from 23:56 to 23:59.
 */
package com.dranenia.superbackuppro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{
	
@Override
public void onReceive(Context context, Intent intent) 
{
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    
    // The interval in days is stored as a string; the default 0 means no scheduled backup, so no
    // alarm is set.
    int backupValueContact = Integer.parseInt(prefs.getString("backup_contact", "0"));
    
    if (backupValueContact != 0)
    {
    	AlarmManagerContact am = new AlarmManagerContact();
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	// The first run is today at 23:59:00 local time; only hours, minutes and seconds are
    	// replaced.
    	cal.set(Calendar.HOUR_OF_DAY, 23);
    	cal.set(Calendar.MINUTE, 59);
    	cal.set(Calendar.SECOND, 0);
 	    long triggerTime = cal.getTimeInMillis();

   	    if(am != null) 
		{
		    // The 1000L literal makes the product a long; in int arithmetic 25 days would be
		    // 2,160,000,000 ms, past the int limit of 2,147,483,647. For example, 7 days gives
		    // 604,800,000 ms.
		    long repeat = backupValueContact*1000L*60*60*24;
		    am.SetAlarm(context, triggerTime, repeat);
		}
    }
    
    int backupValueLog = Integer.parseInt(prefs.getString("backup_log", "0"));
    
    if (backupValueLog !=0)
    {
    	AlarmManagerLog am = new AlarmManagerLog();
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	cal.set(Calendar.HOUR_OF_DAY, 23);
    	// This alarm starts at 23:58, one minute before the contact alarm, so the two do not begin
    	// at the same moment.
    	cal.set(Calendar.MINUTE, 58);
    	cal.set(Calendar.SECOND, 0);
 	    long triggerTime = cal.getTimeInMillis();

   	    if(am != null) 
		{
		    long repeat = backupValueLog*1000L*60*60*24;
		    am.SetAlarm(context, triggerTime, repeat);
		}
    }
    
    int backupValueSms = Integer.parseInt(prefs.getString("backup_sms", "0"));
    
    if (backupValueSms !=0)
    {
    	AlarmManagerSms am = new AlarmManagerSms();
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	cal.set(Calendar.HOUR_OF_DAY, 23);
    	// SMS alarm starts at 23:57, one minute earlier again.
    	cal.set(Calendar.MINUTE, 57);
    	cal.set(Calendar.SECOND, 0);
 	    long triggerTime = cal.getTimeInMillis();

   	    if(am != null) 
		{
		    long repeat = backupValueSms*1000L*60*60*24;
		    am.SetAlarm(context, triggerTime, repeat);
		}
    }
    
    int backupValueBook = Integer.parseInt(prefs.getString("backup_bookmark", "0"));
    
    if (backupValueBook !=0)
    {
    	AlarmManagerBook am = new AlarmManagerBook();
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	cal.set(Calendar.HOUR_OF_DAY, 23);
    	// Bookmark alarm is the earliest of the four, at 23:56.
    	cal.set(Calendar.MINUTE, 56);
    	cal.set(Calendar.SECOND, 0);
 	    long triggerTime = cal.getTimeInMillis();

   	    if(am != null) 
		{
		    long repeat = backupValueBook*1000L*60*60*24;
		    am.SetAlarm(context, triggerTime, repeat);
		}
    }
}


}
