/*
 * Copies the whole call log into a timestamped XML file on external storage when the service
 * starts, then optionally sends it to Dropbox. onCreate creates the Logs folder and launches
 * ExportCallLogs. Its doInBackground reads all calls newest first and serializes one log element
 * per call, setting the shared empty flag when the log is empty or a write fails. onPostExecute,
 * on the main thread, turns that flag into a notification, records the backup time and starts the
 * upload on its own thread when enabled. It then closes the cursor and stops the service.
 */
package com.dranenia.superbackuppro;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Xml;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class BackupCallLogs extends Service {

	/**
	 * Opened in doInBackground and closed in onPostExecute, which first uses its count in the
	 * success message.
	 */
	Cursor cur;
	// 1: no call logs to back up, 2: the backup file could not be written
	int empty = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The folder must exist before logfile.createNewFile can succeed.
		File logsDirectory = new File(Environment
				.getExternalStorageDirectory().toString()
				+ "/Super Backup Pro/Logs/");
		logsDirectory.mkdirs();

		new ExportCallLogs().execute("");
	}

	public void notifyNow(String ticket, String title, String content) {
		NotifyMe nm = new NotifyMe();
		nm.notifyBackup(2, ticket, title, content, this);
	}

	/**
	 * Uploads the file at f to the Dropbox root under fname in overwrite mode, so a remote file
	 * with the same name is replaced; it runs on a worker thread because it does network I/O.
	 */
	public void onDBBackup(String f, String fname) {
		SharedPreferences prefs = getSharedPreferences("backup_pref",
                Context.MODE_PRIVATE);
		String accessToken = prefs.getString("access-token", null);

		// With no saved token the upload is skipped and the user is told to sign in again.
		if (accessToken == null) {
			notifyNow("Dropbox Authentication Required", "Dropbox SDK Update",
					"Please authenticate again.");
		}
		else
		{
			// Create Dropbox client
			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
					.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
					.build();
			DbxClientV2 sDbxClient = new DbxClientV2(requestConfig, prefs.getString("access-token", null));

			try (InputStream in = new FileInputStream(new File(f))) {
				sDbxClient.files().uploadBuilder("/"+fname)
						.withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(in);

			} catch (DbxException | IOException ex) {
				// Failure is only reported; the local XML stays in place.
				notifyNow("Dropbox upload failed", "Dropbox upload failed", fname + " is saved on your phone only");
			}
		}
	}

	private class ExportCallLogs extends AsyncTask<String, Integer, String> {
		/**
		 * Set once the file name is chosen and passed to onDBBackup; both stay null if the log is
		 * empty.
		 */
		String f, fname;

		@Override
		protected void onPreExecute() {
			notifyNow("Backing up call logs", "Backing up call logs",
					"You will be notified when backup is complete");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			ContentResolver cr = getContentResolver();
			String strOrder = CallLog.Calls.DATE + " DESC";
			Uri callUri = Uri.parse("content://call_log/calls");
			cur = cr.query(callUri, null, null, null, strOrder);

			// The emptiness check sits outside the try, so an empty log sets code 1 without
			// creating any file.
			if (cur.getCount() > 0) {
				try {
					cur.moveToFirst();
					// One Date feeds every format call, so the created file, f and fname share one
					// timestamp: logs_ plus year through second separated by underscores.
					SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
					Date now = new Date();
					File logfile = new File(
							Environment.getExternalStorageDirectory()
									+ "/Super Backup Pro/Logs/logs_"
									+ s.format(now) + ".xml");
					logfile.createNewFile();
					f = Environment.getExternalStorageDirectory()
							.toString()
							+ "/Super Backup Pro/Logs/logs_"
							+ s.format(now) + ".xml";
					fname = "logs_"+s.format(now) + ".xml";
					// The file is truncated here and written only after the XML is complete in the
					// StringWriter, so a serializer failure leaves it empty.
					BufferedWriter bufferedWriter = new BufferedWriter(
							new FileWriter(new File(f)));
					XmlSerializer xmlSerializer = Xml.newSerializer();
					StringWriter writer = new StringWriter();
					xmlSerializer.setOutput(writer);

					xmlSerializer.startDocument("UTF-8", true);
					xmlSerializer.startTag("", "alllogs");

					String callNumber;
					String callName;
					String callDate;
					String callType;
					String isCallNew;
					String duration;

					xmlSerializer.attribute("", "count",
							String.valueOf(cur.getCount()));

					// Every column is read as a string, so date keeps the provider's raw value and
					// type keeps its stored code.
					do {
						callNumber = cur.getString(cur
								.getColumnIndex(CallLog.Calls.NUMBER));
						callName = cur.getString(cur
								.getColumnIndex(CallLog.Calls.CACHED_NAME));
						callDate = cur.getString(cur
								.getColumnIndex(CallLog.Calls.DATE));
						callType = cur.getString(cur
								.getColumnIndex(CallLog.Calls.TYPE));
						isCallNew = cur.getString(cur
								.getColumnIndex(CallLog.Calls.NEW));
						duration = cur.getString(cur
								.getColumnIndex(CallLog.Calls.DURATION));

						xmlSerializer.startTag("", "log");

						xmlSerializer.attribute("", "number", callNumber);
						xmlSerializer.attribute("", "date", callDate);
						xmlSerializer.attribute("", "type", callType);
						// A call with no cached contact name gets an empty name attribute.
						if (callName != null)
							xmlSerializer.attribute("", "name", callName);
						else
							xmlSerializer.attribute("", "name", "");
						xmlSerializer.attribute("", "new", isCallNew);
						xmlSerializer.attribute("", "dur", duration);

						xmlSerializer.endTag("", "log");
					} while (cur.moveToNext());

					xmlSerializer.endTag("", "alllogs");
					xmlSerializer.endDocument();
					xmlSerializer.flush();
					String dataWrite = writer.toString();
					bufferedWriter.write(dataWrite);
					bufferedWriter.close();
				} catch (FileNotFoundException e) {
					// FileNotFoundException precedes IOException as its subclass; every caught
					// failure maps to code 2.
					e.printStackTrace();
					empty = 2;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					empty = 2;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					empty = 2;
				} catch (IOException e) {
					e.printStackTrace();
					empty = 2;
				}
			} else {
				empty = 1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (empty == 0) {
				notifyNow("Call Log backup complete",
						"Call Log backup complete", cur.getCount()
								+ " logs backed up");

				SharedPreferences settings = getSharedPreferences("backup_pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				SimpleDateFormat s = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
				// Saves the time of this successful backup under calllogbackup in backup_pref.
				editor.putString("calllogbackup", s.format(new Date()));
				editor.commit();


				boolean dbBackup = settings.getBoolean("db_backup",false);

				// Upload requires both db_backup in backup_pref and db_log in the default
				// preferences; it runs on a new thread because network calls are not allowed on
				// the main thread.
				if (dbBackup) {
					if(PreferenceManager.getDefaultSharedPreferences(BackupCallLogs.this).getBoolean("db_log", false))
						new Thread(new Runnable() {
							public void run() {
								onDBBackup(f, fname);
							}
						}).start();
				}
			} else if (empty == 2) {
				notifyNow("Call Log backup failed", "Call Log backup failed",
						"The backup file could not be written");
			} else {
				notifyNow("No Call Logs found in your phone",
						"No Call Logs found in your phone",
						"Try again after majing few calls");
			}

			// Closed only after the count has been read for the message.
			cur.close();
			stopService(new Intent(BackupCallLogs.this, BackupCallLogs.class));
		}
	}
}
