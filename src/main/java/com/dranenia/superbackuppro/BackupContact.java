/*
 * Writes every contact's vCard into one timestamped .vcf file on external storage and, if enabled,
 * uploads it to Dropbox. onCreate fixes the file name in vfile before starting ExportContacts,
 * whose storage_path is built from it. The task's doInBackground fetches each contact's vCard from
 * the contacts provider and appends it to the file. onPostExecute reports the result from the
 * shared empty flag, records the backup time and may start the upload thread. It then closes the
 * cursor and stops the service.
 */
package com.dranenia.superbackuppro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BackupContact extends Service {

	Cursor cursor;
	ArrayList<String> vCard;
	/**
	 * Name of the backup file, fixed once per service instance in onCreate.
	 */
	String vfile;
	// 1: no contacts to back up, 2: a contact could not be read or written
	int empty = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onCreate() {
		super.onCreate();

		// vfile must be set before new ExportContacts() runs, because storage_path is initialized
		// at construction and would otherwise contain null.
		SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
		vfile = "contacts_" + s.format(new Date()) + ".vcf";

		File contactsDirectory = new File(Environment
				.getExternalStorageDirectory().toString()
				+ "/Super Backup Pro/Contacts/");
		contactsDirectory.mkdirs();

		new ExportContacts().execute("");
	}

	public void notifyNow(String ticket, String title, String content) {
		NotifyMe nm = new NotifyMe();
		nm.notifyBackup(1, ticket, title, content, this);
	}

	/**
	 * Uploads the .vcf at f to the Dropbox root as fname, replacing a remote file of that name; it
	 * is called from a worker thread because it uses the network.
	 */
	public void onDBBackup(String f, String fname) {
		SharedPreferences prefs = getSharedPreferences("backup_pref",
                Context.MODE_PRIVATE);
		String accessToken = prefs.getString("access-token", null);

		// With no token there is no upload; the user is asked to authenticate again.
		if (accessToken == null) {
			notifyNow("Dropbox Authentication Required","Dropbox SDK Update",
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
				notifyNow("Dropbox upload failed", "Dropbox upload failed", fname + " is saved on your phone only");
			}
		}
	}

	private class ExportContacts extends AsyncTask<String, Integer, String> {
		FileOutputStream mFileOutputStream;
		String storage_path = Environment.getExternalStorageDirectory() + "/Super Backup Pro/Contacts/" + vfile;

		@Override
		protected void onPreExecute() {

			notifyNow("Backing up contacts", "Backing up contacts",
					"You will be notified when backup is complete");

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			// Keeps each contact's vCard text in memory alongside the file writes.
			vCard = new ArrayList<String>();
			cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				String vcardstring;
				cursor.moveToFirst();
				// Walks the cursor by index with moveToNext at the end of each pass, so a contact
				// that fails still moves on to the next.
				for (int i = 0; i < cursor.getCount(); i++) {

					String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					// Appending the lookup key to the vCard URI yields that single contact's
					// vCard.
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

					try {
						AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
						FileInputStream fis = fd.createInputStream();
						// The buffer is sized from the declared length, and the loop reads until
						// it is full or the stream ends; a 300-byte vCard delivered as 200 then
						// 100 bytes ends with n = 300.
						byte[] buf = new byte[(int) fd.getDeclaredLength()];
						int n = 0, read;
						while (n < buf.length && (read = fis.read(buf, n, buf.length - n)) > 0)
							n += read;
						vcardstring = new String(buf, 0, n);
						vCard.add(vcardstring);

						fis.close();
						// Append this contact's vCard to the backup file
						mFileOutputStream = new FileOutputStream(
								storage_path, true);
						// The file is created by the first successful write; getBytes uses the
						// platform default charset.
						mFileOutputStream.write(vcardstring.getBytes());
						mFileOutputStream.close();
					} catch (Exception e) {
						// A failing contact sets code 2, but the remaining contacts are still
						// written to the file.
						e.printStackTrace();
						empty = 2;
					}
					cursor.moveToNext();
				}
			} else {
				empty = 1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (empty == 0) {
					// The count is every contact the query returned.
					notifyNow("Contact backup complete",
							"Contact backup complete", cursor.getCount()
									+ " contacts backed up");
					if (mFileOutputStream != null) {
						mFileOutputStream.close();
					}


					SharedPreferences settings = getSharedPreferences("backup_pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					SimpleDateFormat s = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
					editor.putString("contactbackup", s.format(new Date()));
					editor.commit();

					boolean dbBackup = settings.getBoolean("db_backup",false);

					// Upload needs db_backup in backup_pref and db_contact in the default
					// preferences; it runs on a new thread to keep network work off the main
					// thread.
					if (dbBackup) {
						if(PreferenceManager.getDefaultSharedPreferences(BackupContact.this).getBoolean("db_contact", false))
							new Thread(new Runnable() {
								public void run() {
									onDBBackup(storage_path, vfile);
								}
							}).start();
					}
				} else if (empty == 2) {
					// A partial file stays on the device and is not uploaded.
					notifyNow("Contact backup failed", "Contact backup failed",
							"Not every contact could be backed up");
				} else {
					notifyNow("No contacts found in your phone",
							"No contacts found in your phone",
							"Add some contacts and try again");
				}

				if (cursor != null)
					cursor.close();
				stopService(new Intent(BackupContact.this, BackupContact.class));

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
