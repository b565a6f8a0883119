/*
 * Screen for call log backups. It shows the last backup time and starts the BackupCallLogs service
 * for a new backup. It lists and deletes files in the Logs folder. Through FileLoader it picks a
 * backup, local or from Dropbox, either to email it or to restore it. A restore runs RestoreTask
 * off the UI thread: it reads the XML file, inserts one call log row per log tag, and drives the
 * shared mProgressDialog. The interstitial loaded in onCreate is shown only when a restore
 * finishes.
 */
package com.dranenia.superbackuppro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dranenia.superbackuppro.FileLoader.Callback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CallLogs extends Activity{

	/**
	 * Loaded once in onCreate; the only place it is shown is onPostExecute of RestoreTask, after a
	 * restore ends.
	 */
	private InterstitialAd interstitial;
	/**
	 * Kept as a field so the item click listener in onDelete can dismiss the picker it belongs to.
	 */
	Dialog dialog;
	/**
	 * Set in onCreate and ends with a slash, so onDelete can build a full file path as path + file
	 * name.
	 */
	String path;
	/**
	 * Created in RestoreTask.onPreExecute, then updated and dismissed by the task's later
	 * callbacks on the UI thread.
	 */
	ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calllogs);

		TextView last = (TextView)findViewById(R.id.last);

		// If the "calllogbackup" key has never been stored, the label reads "Last Backup - Never".
		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		last.setText("Last Backup - " + settings.getString("calllogbackup", "Never"));

		// Same folder FileLoader builds for the type "Logs", so the delete list and the restore
		// and email pickers all show the same files.
		path = Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Logs/";

		////////////////////// GOOGLE ADS ////////////////////////////
		AdView adView = (AdView) this.findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);


		////////////////////// GOOGLE ADS ////////////////////////////
		// Create an interstitial ad the moment the activity loads

		// Initialize an AdRequest.
		AdRequest interstitialRequest = new AdRequest.Builder().build();

		// Instantiate an InterstitialAd object.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Load the interstitial ad request.
		interstitial.loadAd(interstitialRequest);
	}

	public void onBackup(View v){
		// The backup runs in the service; the label is set only in onCreate, so it is not
		// refreshed here.
		startService(new Intent(CallLogs.this, BackupCallLogs.class));
	}


	public void onDelete(View v){

		// The delete picker reuses the contact list layout with its search box hidden.
		dialog = new Dialog(CallLogs.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contact);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);

		TextView title = (TextView)dialog.findViewById(R.id.title);
		ListView listview = (ListView)dialog.findViewById(R.id.listView1);
		EditText search = (EditText)dialog.findViewById(R.id.editText1);
		search.setVisibility(View.GONE);
		title.setText("Select a File to Delete");

		ArrayList<String> list = new ArrayList<String>();

		File f = new File(path);
		File[] file = f.listFiles();

		// listFiles() returns null when the backup folder does not exist
		if(file != null)
			for(int i =0; i<file.length; i++)
				list.add(file[i].getName());

		// Sorting and then reversing gives descending name order; for example, "a", "c", "b"
		// become "c", "b", "a".
		Collections.sort(list);
		Collections.reverse(list);

		StableArrayAdapter adapter = new StableArrayAdapter(CallLogs.this,
				R.layout.simplest_list_item_1, list);
		listview.setAdapter(adapter);
		dialog.show();

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				dialog.dismiss();
				// The name comes from the adapter at the clicked position, so it matches the
				// sorted order shown.
				final String item = (String) parent.getItemAtPosition(position);
				dialog.dismiss();

				File file = new File(path + item);
				// File.delete reports failure by returning false, for example when the file is
				// already gone; it does not throw.
				boolean deleted = file.delete();

				if(deleted){
					Toast.makeText(getApplicationContext(), item + " deteled.", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), item + " could not me deteled.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * FileLoader asks for local storage or Dropbox, and the callback receives either the local
	 * file or the downloaded copy; that file is attached through EXTRA_STREAM as a file Uri.
	 */
	public void onEmail(View v){
		Callback callback = new Callback() {
			@Override
			public void onFileSelected(File result) {
				try
				{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Call Log Backup"); 
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "From Super Backup Pro");
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(result));
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));

				}catch(Exception e){
					e.printStackTrace();
					// Any exception while building or starting the chooser ends up here with this
					// toast.
					Toast.makeText(getApplicationContext(), "No Email Clients found.", Toast.LENGTH_SHORT).show();
				}
			}
		};
		FileLoader fileLoader = new FileLoader(getApplicationContext(), "Logs", CallLogs.this, callback);
		fileLoader.askBackupLocation();
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public void onRestore(View v){
		Callback callback = new Callback() {
			@Override
			public void onFileSelected(File result) {
				new RestoreTask().execute(result);
			}
		};

		FileLoader fileLoader = new FileLoader(getApplicationContext(), "Logs", CallLogs.this, callback);
		fileLoader.askBackupLocation();
	}



	/////////////////// ASYNC TASK ////////////////////
	private class RestoreTask extends AsyncTask<File, Integer, String> {

		/**
		 * total comes from the first attribute of the alllogs tag and becomes the progress
		 * maximum; i counts the rows inserted so far.
		 */
		int total = 0;
		int i = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(CallLogs.this);
			mProgressDialog.setMessage("Fetching Data");
			// Stays indeterminate until the first log row is inserted, because the total is not
			// known before parsing starts.
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(File... files) {

			try{
				ContentResolver cr = getContentResolver();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();

				File myFile = files[0];
				InputStream in_s = new BufferedInputStream(new FileInputStream(myFile));               
				// With namespaces off, tag names are compared exactly as written in the file.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);             
				parser.setInput(in_s, null);         

				int parserEvent = parser.getEventType();

				// Only START_TAG events do any work; every other event is skipped, and
				// parser.next() moves on until the end of the document.
				while(parserEvent != XmlPullParser.END_DOCUMENT){                  
					switch(parserEvent){

					case XmlPullParser.START_TAG:
						String name=parser.getName();

						if(name.equals("alllogs"))
							total=Integer.parseInt(parser.getAttributeValue(0));
						else if(name.equals("log")){

							// Attributes are read by position, not by name: 0 is the number, 1 the
							// date, 2 the type, 3 the cached name, 4 new, and 5 the duration.
							ContentValues values = new ContentValues();
							//	number, date, duration, type, new, name
							values.put(CallLog.Calls.NUMBER, parser.getAttributeValue(0));
							values.put(CallLog.Calls.DATE, parser.getAttributeValue(1));
							values.put(CallLog.Calls.DURATION, parser.getAttributeValue(5));
							values.put(CallLog.Calls.TYPE, parser.getAttributeValue(2));
							values.put(CallLog.Calls.NEW, parser.getAttributeValue(4));
							values.put(CallLog.Calls.CACHED_NAME, parser.getAttributeValue(3));
							// Each log is inserted as a new row without checking what is already
							// there, so restoring the same file twice adds every entry twice.
							cr.insert(CallLog.Calls.CONTENT_URI, values);

							i=i+1;
							// onProgressUpdate handles this on the UI thread; for example, with
							// total 50, the third inserted row shows 3 of 50.
							publishProgress(i);
						}

						break;

					}

					parserEvent = parser.next();
				}              
				in_s.close();
			}catch(FileNotFoundException e){
				e.printStackTrace();
				// A message is returned only on failure; null means success, and onPostExecute
				// shows a toast only when the value is non-null.
				return "Restore failed";
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return "Restore failed";
			} catch (IOException e) {
				e.printStackTrace();
				return "Restore failed";
			} 

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			mProgressDialog.setIndeterminate(false);
			// setMax is called on every update; if alllogs came before the logs, total is already
			// set when the first update arrives.
			mProgressDialog.setMax(total);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed first, so the failure toast or the interstitial is not
			// hidden behind it.
			mProgressDialog.dismiss();
			if (result != null)
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

			// The interstitial appears only if it finished loading; otherwise a restore that
			// worked ends silently.
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		}
	}
	/////////////////// ASYNC TASK ////////////////////
}
