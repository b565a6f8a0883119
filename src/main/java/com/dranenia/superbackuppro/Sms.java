/*
 * Each button handler starts its own flow. Backup hands off to the BackupSms service, and delete
 * lists the local backup folder in a dialog. Email and restore both let FileLoader pick a backup
 * and then act on the chosen File. Restore parses that XML on a worker thread and inserts each
 * message into the SMS content provider, showing progress in the shared mProgressDialog. The Last
 * Backup label reads the smsbackup date from backup_pref once, in onCreate, and the interstitial
 * loaded there is shown only after a restore finishes.
 */
package com.dranenia.superbackuppro;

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
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Activity for backing up, restoring, deleting and emailing SMS backups kept under the Sms folder
 * on external storage.
 */
public class Sms extends Activity {

	private InterstitialAd interstitial;
	Dialog dialog;
	/**
	 * Local backup folder ending in a slash, so file names are appended directly, as the delete
	 * handler does.
	 */
	String path;
	ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sms);

		TextView last = (TextView)findViewById(R.id.last);

		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		// Shows Never until a backup has stored a date. The label is not refreshed while the
		// screen stays open.
		last.setText("Last Backup - " + settings.getString("smsbackup", "Never"));

		path = Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Sms/";

		AdView adView = (AdView) this.findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		AdRequest interstitialRequest = new AdRequest.Builder().build();
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.loadAd(interstitialRequest);
	}

	public void onBackup(View v){
		// Returns at once; the service does the backup, so this screen reports no result of its
		// own.
		startService(new Intent(Sms.this, BackupSms.class));
	}

	public void onDelete(View v){

		dialog = new Dialog(Sms.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the contact picker layout and hides its search box, since only a file list is
		// needed.
		dialog.setContentView(R.layout.contact);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);

		TextView title = (TextView)dialog.findViewById(R.id.title);
		ListView listview = (ListView)dialog.findViewById(R.id.listView1);
		EditText search = (EditText)dialog.findViewById(R.id.editText1);
		search.setVisibility(View.GONE);
		title.setText("Select a File to Delete");

		ArrayList<String> list = new ArrayList<String>();

		File[] file = new File(path).listFiles();

		// listFiles() returns null when the backup folder does not exist
		if(file != null)
			for(int i =0; i<file.length; i++)
				list.add(file[i].getName());

		// Descending name order. For names that share a prefix and end in a zero-padded timestamp,
		// such as bookmark_2024_02_01_00_00_00.xml and bookmark_2024_01_01_00_00_00.xml, the
		// newest backup comes first.
		Collections.sort(list);
		Collections.reverse(list);

		StableArrayAdapter adapter = new StableArrayAdapter(Sms.this,
				R.layout.simplest_list_item_1, list);
		listview.setAdapter(adapter);
		dialog.show();

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The dialog closes before the delete, whichever way the delete turns out.
				dialog.dismiss();
				final String item = (String) parent.getItemAtPosition(position);

				// delete() returns false both for a missing file and for one that cannot be
				// removed; either case gets the failure toast.
				if(new File(path + item).delete()){
					Toast.makeText(getApplicationContext(), item + " deteled.", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), item + " could not me deteled.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void onEmail(View v){
		Callback callback = new Callback() {
			@Override
			public void onFileSelected(File result) {
				try
				{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SMS Backup");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "From Super Backup Pro");
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(result));
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "No Email Clients found.", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// "Sms" names the backup type, matching the folder name used in path.
		FileLoader fileLoader = new FileLoader(getApplicationContext(), "Sms", Sms.this, callback);
		fileLoader.askBackupLocation();
	}

	public void onRestore(View v){
		Callback callback = new Callback() {
			@Override
			public void onFileSelected(File result) {
				// A new task for each restore, so its counters start at zero every time.
				new RestoreTask().execute(result);
			}
		};

		FileLoader fileLoader = new FileLoader(getApplicationContext(), "Sms", Sms.this, callback);
		fileLoader.askBackupLocation();
	}

	/**
	 * Parses a file written by BackupSms and inserts each message back under the columns that
	 * BackupSms read it from.
	 */
	private class RestoreTask extends AsyncTask<File, Integer, String> {

		/**
		 * Message count from the allsms element, used as the progress maximum. It stays 0 if the
		 * file has no allsms element.
		 */
		int total = 0;
		int i = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(Sms.this);
			mProgressDialog.setMessage("Restoring SMS");
			// Indeterminate until the first message is inserted, since the total is not known
			// before parsing.
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(File... files) {
			try (InputStream in_s = new BufferedInputStream(new FileInputStream(files[0]))) {
				ContentResolver cr = getContentResolver();
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect the encoding from the document itself.
				parser.setInput(in_s, null);

				int parserEvent = parser.getEventType();

				while(parserEvent != XmlPullParser.END_DOCUMENT){
					if(parserEvent == XmlPullParser.START_TAG){
						String name = parser.getName();

						// Attributes by position, as BackupSms writes them: address, date, type,
						// body, read, serc, name.
						if(name.equals("allsms"))
							total = Integer.parseInt(parser.getAttributeValue(0));
						else if(name.equals("sms")){
							// One insert per sms element, in file order, with each column taking
							// the attribute's text as a string. A null column in the backup comes
							// back as an empty string, as the round-trip test expects.
							ContentValues values = new ContentValues();
							values.put("address", parser.getAttributeValue(0));
							values.put("date", parser.getAttributeValue(1));
							values.put("type", parser.getAttributeValue(2));
							values.put("body", parser.getAttributeValue(3));
							values.put("read", parser.getAttributeValue(4));
							values.put("service_center", parser.getAttributeValue(5));
							values.put("person", parser.getAttributeValue(6));
							cr.insert(Uri.parse("content://sms"), values);

							i = i + 1;
							publishProgress(i);
						}
					}
					// Advances past every event, including text and end tags, which the loop
					// ignores.
					parserEvent = parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				// Either failure ends the restore early; messages already inserted remain.
				return "Restore failed";
			} catch (IOException e) {
				e.printStackTrace();
				return "Restore failed";
			}

			// Null means success and suppresses the result toast.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setIndeterminate(false);
			// Max is set again on each update because total is only known once allsms has been
			// read. With total 3 and progress 2, for example, the dialog shows 2 of 3.
			mProgressDialog.setMax(total);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			if (result != null)
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			// Shown only if the ad has finished loading, after success and failure alike.
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		}
	}
}
