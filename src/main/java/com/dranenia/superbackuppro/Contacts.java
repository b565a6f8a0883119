/*
 * Screen for contact backups. It shows the last backup time, starts the BackupContact service, and
 * lists and deletes files in the Contacts folder. Through FileLoader it picks a backup from local
 * storage or Dropbox to email it. For a restore it does not parse the file itself: it opens the
 * chosen file as a vCard with ACTION_VIEW, so whichever app handles that type does the import.
 */
package com.dranenia.superbackuppro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Contacts extends Activity{

	private InterstitialAd interstitial;
	Dialog dialog;
	/**
	 * Assigned at the end of onCreate; onDelete builds paths from it, so it must be set before the
	 * delete button is used.
	 */
	String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts);

		TextView last = (TextView)findViewById(R.id.last);

		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		// If the "contactbackup" key has never been stored, the label reads "Last Backup - Never".
		last.setText("Last Backup - " + settings.getString("contactbackup", "Never"));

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

		// Same folder FileLoader builds for the type "Contacts", so delete, email and restore all
		// list the same local files.
		path = Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Contacts/";
	}

	public void onBackup(View v){
		// Only starts the service; the label is set only in onCreate, so it is not refreshed here.
		startService(new Intent(Contacts.this, BackupContact.class));
	}

	public void onDelete(View v){

		dialog = new Dialog(Contacts.this);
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

		// Sorting and then reversing lists the names in descending order; for example, "a", "c",
		// "b" become "c", "b", "a".
		Collections.sort(list);
		Collections.reverse(list);

		StableArrayAdapter adapter = new StableArrayAdapter(Contacts.this,
				R.layout.simplest_list_item_1, list);
		listview.setAdapter(adapter);
		dialog.show();

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				dialog.dismiss();
				final String item = (String) parent.getItemAtPosition(position);
				dialog.dismiss();

				File file = new File(path + item);
				// File.delete returns false instead of throwing when the file cannot be removed,
				// and that chooses which toast is shown.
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
	 * The callback gets either a local file or a copy downloaded from Dropbox, and attaches it
	 * through EXTRA_STREAM as a file Uri.
	 */
	public void onEmail(View v){
		Callback callback = new Callback() {
			@Override
			public void onFileSelected(File result) {
				try
				{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact Backup"); 
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "From Super Backup Pro");
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(result));
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "No Email Clients found.", Toast.LENGTH_SHORT).show();
				}
			}
		};

		FileLoader fileLoader = new FileLoader(getApplicationContext(), "Contacts", Contacts.this, callback);
		fileLoader.askBackupLocation();
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public void onRestore(View v){
		Callback callback = new Callback() {
			@Override
			public void onFileSelected(File result) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);  
				i.setDataAndType(Uri.fromFile(result), "text/x-vcard");
				startActivity(i);
			}
		};

		FileLoader fileLoader = new FileLoader(getApplicationContext(), "Contacts", Contacts.this, callback);
		fileLoader.askBackupLocation();
	}
}
