/*
 * Lets the user pick one backup file of a given type and hands it, as a File, to the caller's
 * Callback. askBackupLocation is the only public entry point and asks for Local or Dropbox. Local
 * lists the type's folder on external storage. Dropbox lists the remote folder through
 * ListFolderTask, keeps names that start with the lowercased type, and downloads the chosen entry
 * with DownloadFileTask before calling back. The listing result is stored in listFolderResult so
 * the click handler can find the chosen entry's metadata.
 */
package com.dranenia.superbackuppro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is a fileloader for a specific BACKUP_TYPE
 * The super Callback gives out the file which user selects
 * Either from Dropbox or from Local storage
 */
public class FileLoader {

	private final Activity activity;
	private final Context context;
	private final String fileType;
	/**
	 * External storage plus "/Super Backup Pro/" plus the type plus "/"; with "Logs" this matches
	 * the folder CallLogs uses.
	 */
	private final String path;

	private final Callback superCallback;
	/**
	 * Written by the Dropbox listing callback and read when an item is clicked, to turn the chosen
	 * name back into its Metadata.
	 */
	private ListFolderResult listFolderResult;

	public FileLoader(Context context, String fileType, Activity activity, Callback callback){
		this.context = context;
		this.fileType = fileType;

		this.path = Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/" + fileType  + "/";

		this.activity = activity;
		this.superCallback = callback;
	}

	public void askBackupLocation(){
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialog.setCancelable(false);

		TextView msg = (TextView)dialog.findViewById(R.id.phone);
		// The layout's cancel and rate buttons are reused as the Local and Dropbox choices.
		Button local = (Button)dialog.findViewById(R.id.cancel);
		Button dropbox = (Button)dialog.findViewById(R.id.rate);

		msg.setText("Do you want to see backup files from Dropbox or local storage ?");
		local.setText("Local");
		dropbox.setText("Dropbox");

		dropbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				onRestoreNowDB();
			}
		});

		local.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();

				ArrayList<String> list = new ArrayList<String>();
				File f = new File(path);
				File[] file = f.listFiles();

				// listFiles() returns null when the backup folder does not exist
				if(file != null)
					for(int i =0; i<file.length; i++)
						list.add(file[i].getName());

				// An empty or missing folder still opens the picker, just with no items; the
				// Dropbox path shows a toast in that case instead.
				onRestoreNow(list, false);
			}
		});

		dialog.show();
	}

	private void onRestoreNowDB(){
		DbxClientV2 sDbxClient = Util.getDBClient(context);

		// getDBClient returning null is treated as not signed in, so the user is told to
		// authenticate again and nothing is listed.
		if (sDbxClient == null){
			Toast.makeText(context, "Dropbox Authentication Required, Please authenticate again.", Toast.LENGTH_SHORT).show();
			return;
		}

		ListFolderTask.Callback callback = new ListFolderTask.Callback() {

			@Override
			public void onDataLoaded(ListFolderResult result) {
				listFolderResult = result;
				ArrayList<String> list = new ArrayList<String>();

				if (result.getEntries().size() > 0){
					for (final Metadata e : result.getEntries()) {
						// The prefix test is case-sensitive against the lowercased type: for
						// "Logs", "logs_1.xml" is kept and "Logs_1.xml" is not.
						if (e.getName().startsWith(fileType.toLowerCase())) {
							list.add(e.getName());
						}
					}

					if(list.isEmpty()){
						Toast.makeText(context, "Backup not available.", Toast.LENGTH_SHORT).show();
					}else{
						onRestoreNow(list, true);
					}
				}else{
					Toast.makeText(context, "Backup not available.", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(Exception e) {
				Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
			}
		};

		new ListFolderTask(activity, sDbxClient, callback).execute("");

	}

	private void onRestoreNow(final ArrayList<String> list, final boolean isDropBox){

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contact);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);

		TextView title = (TextView)dialog.findViewById(R.id.title);
		ListView listview = (ListView)dialog.findViewById(R.id.listView1);
		EditText search = (EditText)dialog.findViewById(R.id.editText1);
		search.setVisibility(View.GONE);
		title.setText("Select a Backup File");

		// This sorts the caller's list in place, so list.get(position) in the click handler refers
		// to the same order as the rows shown.
		Collections.sort(list);
		Collections.reverse(list);

		StableArrayAdapter adapter = new StableArrayAdapter(context,
				R.layout.simplest_list_item_1, list);
		listview.setAdapter(adapter);
		dialog.show();

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				dialog.dismiss();
				final String item = (String) parent.getItemAtPosition(position);
				dialog.dismiss();

				if(isDropBox){

					DownloadFileTask.Callback callback = new DownloadFileTask.Callback() {
						@Override
						public void onDownloadComplete(File result) {
							superCallback.onFileSelected(result);
						}

						@Override
						public void onError(Exception e) {
							Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
						}
					};

					// The first entry whose name matches is downloaded; if none matches, the click
					// does nothing further.
					for (final Metadata e : listFolderResult.getEntries()) {
						if(e.getName().equals(list.get(position))){
							new DownloadFileTask(activity, Util.getDBClient(context), callback, fileType).execute(e);
							break;
						}
					}

				}else{
					// Local files are passed on as path + name without checking that the file
					// exists.
					superCallback.onFileSelected(new File(path + item));
				}
			}

		});
	}

	/**
	 * Receives the backup file the user selected.
	 */
	public interface Callback {
		void onFileSelected(File result);
	}
}
