package com.dranenia.superbackuppro;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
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

public class BackupSms extends Service{

	/**
	 * Opened in doInBackground and read again in onPostExecute for the message count, where it is
	 * also closed, so it must stay open until then.
	 */
	Cursor cur;
	// 1: no SMS to back up, 2: the backup file could not be written
	int empty = 0;
	
	/**
	 * Returning null means clients cannot bind; the backup runs through startService alone.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onCreate()
	{
		super.onCreate();
    	// The folder must exist before doInBackground creates the file in it; mkdirs also creates
    	// any missing parent folders.
    	File smsDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Sms/");
    	smsDirectory.mkdirs();
    	// The empty string argument is not read by doInBackground; the query and file write run
    	// off the main thread.
    	new ExportSms().execute("");
	}
	
	public void notifyNow(String tickerText,String contentTitle,String contentText)
    {
    	  // Every notification from this service goes through here with the fixed id 3 and this
    	  // service as context.
    	  NotifyMe nti = new NotifyMe();
    	  nti.notifyBackup(3,tickerText,contentTitle,contentText,BackupSms.this);
    }
    
    /**
     * Uploads the finished backup to the Dropbox root as /fName, replacing any file of that name.
     * It makes network calls, so onPostExecute runs it on a separate thread instead of the UI
     * thread. Without a stored token it only asks the user to authenticate again.
     */
    public void onDBBackup(String uPath,String fName) {
    	SharedPreferences settings = BackupSms.this.getSharedPreferences("backup_pref", MODE_PRIVATE);
    	String accessToken = settings.getString("access-token", null);
    	if (accessToken == null)
    	{
    		notifyNow("Dropbox Authentication Required", "Dropbox SDK Update","Please authenticate again.");
    		return;
    	}
    	else 
    	{
    		DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
    			    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
    			    .build();
    			// The token is read a second time here; it equals accessToken, which was already
    			// checked to be non-null.
    			DbxClientV2 sDbxClient = new DbxClientV2(config, settings.getString("access-token", null));
    			
    			// try-with-resources closes the input stream whether the upload succeeds or
    			// throws.
    			try (InputStream in = new FileInputStream(new File(uPath))) {
    			    sDbxClient.files().uploadBuilder("/"+fName)
    			        .withMode(WriteMode.OVERWRITE)
    			        .uploadAndFinish(in);
    			} catch (DbxException | IOException ex) {
    				// A failed upload leaves the local XML file in place, as the message tells the
    				// user.
    				notifyNow("Dropbox upload failed", "Dropbox upload failed", fName + " is saved on your phone only");
    			}
    	}
    
    }

	/**
	 * Runs one backup. onPreExecute announces it, doInBackground writes the file and sets empty,
	 * and onPostExecute reports the outcome and starts the upload. filePath and fileName are set
	 * in doInBackground and read later by the upload thread.
	 */
	private class ExportSms extends AsyncTask<String, Integer, String> {
		
		String filePath;
		String fileName;

		protected void onPreExecute()
		{
			notifyNow("Backing up SMS","Backing up SMS","You will be notified when backup is complete");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... args) 
		{	
			
	        ContentResolver cr = getContentResolver();
	        Uri uri = Uri.parse("content://sms");
	        // Rows come back in ascending date order, so the XML lists messages oldest first;
	        // person is saved later as name and service_center as serc.
	        cur = cr.query(uri, new String[]{"address","person","date","body","type","read","service_center"}, null, null, "date ASC");
	        
	        // A zero count sets empty to 1 and writes no file.
	        if (cur.getCount() > 0)
	        {
	             try {
	                 cur.moveToFirst();
	                 //create the backup file
	                 SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
	                 // One Date is formatted three times, so the created file, filePath and
	                 // fileName all carry the same timestamp in the pattern
	                 // sms_yyyy_MM_dd_HH_mm_ss.xml.
	                 Date now = new Date();
	                 File newxmlfile = new File(Environment.getExternalStorageDirectory() + "/Super Backup Pro/Sms/" + "sms_" + s.format(now) + ".xml");
	                 newxmlfile.createNewFile();
	                 
	                 //set the path of file for all other functions
	                 filePath = Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Sms/" + "sms_" + s.format(now) + ".xml";
	                 
	                 fileName = "sms_" + s.format(now) + ".xml";
	                 
	                 //write the data to file
	                 BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(filePath)));

	                 // The whole document is built in memory in a StringWriter and written to the
	                 // file in one call once the last element is closed.
	                 XmlSerializer xmlSerializer = Xml.newSerializer();
	                 StringWriter writer = new StringWriter();
	                 xmlSerializer.setOutput(writer);

	                 //Start Document
	                 xmlSerializer.startDocument("UTF-8", true);

	                 //Open Tag <allsms>
	                 xmlSerializer.startTag("", "allsms");
	                 // The root's count attribute holds the total row count, for example 250 for
	                 // 250 messages.
	                 xmlSerializer.attribute("", "count", String.valueOf(cur.getCount()));

	                 do 
	                 {

	                     String saddress = cur.getString(cur.getColumnIndex("address"));
	                     String sdate = cur.getString(cur.getColumnIndex("date"));
	                     String stype = cur.getString(cur.getColumnIndex("type"));
	                     String sbody = cur.getString(cur.getColumnIndex("body"));
	                     String sread = cur.getString(cur.getColumnIndex("read"));
	                     String sscenter = cur.getString(cur.getColumnIndex("service_center"));
	                     String sname = cur.getString(cur.getColumnIndex("person"));
	                     
	                     // Null address, body, service center and person values are written as
	                     // empty strings, so each sms element carries the same seven attributes.
	                     xmlSerializer.startTag("", "sms");

	                     //saving attributes
	                     xmlSerializer.attribute("", "address", saddress != null ? saddress : "");
	                     xmlSerializer.attribute("", "date", sdate);
	                     xmlSerializer.attribute("", "type", stype);
	                     xmlSerializer.attribute("", "body", sbody != null ? sbody : "");
	                     xmlSerializer.attribute("", "read", sread);
	                     
	                     if (sscenter != null)
	                     {
		                     xmlSerializer.attribute("", "serc", sscenter);
	                     }
	                     else
	                     {
		                     xmlSerializer.attribute("", "serc", "");
	                     }
	                     
	                     if (sname != null)
	                     {
		                     xmlSerializer.attribute("", "name", sname);
	                     }
	                     else
	                     {
		                     xmlSerializer.attribute("", "name", "");
	                     }
	                     
	                     //End Tag <sms>
	                     xmlSerializer.endTag("", "sms");

	                 } while (cur.moveToNext());

	                 //End Tag <allsms>
	                 xmlSerializer.endTag("", "allsms");
	                 xmlSerializer.endDocument();
	                 xmlSerializer.flush();

	                 //finally write to file
	                 String dataWrite = writer.toString();
	                 bufferedWriter.write(dataWrite);
	                 bufferedWriter.close();

	             } catch (FileNotFoundException e) {
	                 // Each failure path sets empty to 2, which onPostExecute reports as an
	                 // unwritten file; FileNotFoundException has to be caught before IOException
	                 // because it is a subclass of it.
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
	        }
	        else
	        {
	        	empty = 1;
	        }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// empty stays 0 only when rows existed and no exception was caught while writing.
			if (empty == 0)
			{
				notifyNow("SMS backup complete","SMS backup complete",cur.getCount() + " SMS backed up");
				
				// The readable completion time is saved under smsbackup in backup_pref; commit
				// writes it synchronously.
				SharedPreferences settings = BackupSms.this.getSharedPreferences("backup_pref", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				SimpleDateFormat s = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
				editor.putString("smsbackup", s.format(new Date()));
		    	editor.commit();
		    	
		    	// The upload needs both the db_backup flag in backup_pref and the db_sms flag in
		    	// the default preferences, while the old-backup broadcast needs only db_backup.
		    	if (settings.getBoolean("db_backup", false))
		    	{
		    		if (PreferenceManager.getDefaultSharedPreferences(BackupSms.this).getBoolean("db_sms",false))
		    		{
		    			new Thread(new Runnable() {
		    				public void run() {
		    					onDBBackup(filePath,fileName);
		    				}
		    			}).start();
		    		}
		    		// Send broadcast to delete old backups.
		    		Intent intent = new Intent();
		    		intent.setAction("com.dranenia.privatebox.deleteOldSmsReceiver");
		    		sendBroadcast(intent);
		    	}
			}
			else if (empty == 2)
			{
				notifyNow("SMS backup failed","SMS backup failed","The backup file could not be written");
			}
			else
			{
				notifyNow("No SMS found in your phone","No SMS found in your phone","Try again after sending few sms");
			}
			
			// Closed here rather than in doInBackground because the success message above still
			// reads its count.
			cur.close();
			// Stopping the service ends the run; the upload thread started above may still be
			// running at this point.
			stopService(new Intent(BackupSms.this, BackupSms.class));
			
		}

		
	}


}
