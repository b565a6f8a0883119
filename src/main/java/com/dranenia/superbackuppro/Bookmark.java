/*
 * Screen for managing bookmark backups in the Super Backup Pro/Bookmark folder. It shows the last
 * backup time, starts the BackupBookmark service, and lets the user delete, email or restore a
 * backup file. Email and restore both hand FileLoader a callback and act on the File passed to
 * onFileSelected. Restore parses the chosen XML in RestoreTask off the main thread and inserts
 * each entry into the browser bookmarks provider while a progress dialog tracks the count. The
 * interstitial ad loaded in onCreate is shown once a restore finishes.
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
import android.provider.Browser;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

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

public class Bookmark extends Activity {

	/**
	 * Created in RestoreTask.onPreExecute, then updated and dismissed by the task's later
	 * callbacks on the UI thread.
	 */
	ProgressDialog mProgressDialog;
	Dialog dialog;
	/**
	 * Ends with a slash because onDelete builds file paths as path plus a bare file name.
	 */
	String path;
	private InterstitialAd interstitial;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark);
        
        TextView last = (TextView) this.findViewById(R.id.last);
        
        SharedPreferences settings = Bookmark.this.getSharedPreferences("backup_pref", MODE_PRIVATE);
        // Shows the value stored under bookmarkbackup, or Never when none has been recorded.
        last.setText("Last Backup - " + settings.getString("bookmarkbackup", "Never"));
        
        path = Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Bookmark/";
        
        AdView adView = (AdView)this.findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
   		adView.loadAd(adRequest);
        
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitial = new InterstitialAd(Bookmark.this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitial.loadAd(interstitialRequest);
    }
    
    /**
     * Takes a View so it can serve as an onClick handler; the backup itself runs in the
     * BackupBookmark service, so this screen does not wait for it.
     */
    public void onBackup(View v)
	{
		Intent intent = new Intent(Bookmark.this, BackupBookmark.class);
		startService(intent);
	}
    
	public void onDelete(View v)
	{
	    dialog = new Dialog(Bookmark.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the contact dialog layout and hides its search box, which this file list does not
		// use.
		dialog.setContentView(R.layout.contact);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		ListView listview = (ListView) dialog.findViewById(R.id.listView1);
		EditText search = (EditText) dialog.findViewById(R.id.editText1);
		search.setVisibility(View.GONE);
		
		title.setText("Select a File to Delete");
		
    	ArrayList<String> list = new ArrayList<String>();
    	File f = new File(path);
    	File[] file = f.listFiles();
    	// listFiles() returns null when the backup folder does not exist yet
    	if (file != null)
    	{
    		for (int i=0; i < file.length; i++)
    		{
    			list.add(file[i].getName());
    		}
    	}
    	
    	// Sorting ascending and then reversing gives descending name order, for example b.xml
    	// listed before a.xml.
    	Collections.sort(list);
    	Collections.reverse(list);
    	
    	final StableArrayAdapter adapter = new StableArrayAdapter(this,
    	        R.layout.simplest_list_item_1, list);
    	listview.setAdapter(adapter);
		
    	dialog.show();
		
		// A tap deletes the chosen file at once, with no confirmation step, and the dialog closes
		// rather than refreshing the list.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view,
		        int position, long id) {
		    dialog.dismiss();
			final String item = (String) parent.getItemAtPosition(position);
			dialog.dismiss();
			
			// The item is a bare name from the listing, so it must be joined to path to reach the
			// file.
			File file = new File(path+item); 
			boolean deleted = file.delete();
			if (deleted)
    		{
    		    Toast.makeText(getApplicationContext(), item + " deteled.", Toast.LENGTH_SHORT).show();
    		}
    		else
    		{
    			Toast.makeText(getApplicationContext(), item + " could not me deteled.", Toast.LENGTH_SHORT).show();
    		}
			
		    }
		});
	}
	
	public void onEmail(View v)
	{
		// The email is built only inside the callback, once a File has been passed to
		// onFileSelected.
		FileLoader.Callback callback = new FileLoader.Callback()
		{
			@Override
			public void onFileSelected(File result) {
				  
				try {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bookmark Log Backup");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "From Super Backup Pro");
					// The chosen file is attached as a file URI through EXTRA_STREAM, and the
					// chooser lets the user pick the sending app.
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(result));
					Bookmark.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch(Exception e) {
					 e.printStackTrace();
					 // Any exception while building or starting the chooser is reported to the
					 // user as a missing email client.
					 Toast.makeText(getApplicationContext(), "No Email Clients found.", Toast.LENGTH_SHORT).show();
				}
				
			}
		};
			
		// The same FileLoader setup is used by onRestore, with a callback that restores instead of
		// emailing.
		FileLoader fileLoader = new FileLoader(getApplicationContext(),"Bookmark",Bookmark.this,callback);
		fileLoader.askBackupLocation();
	}
    
    @SuppressLint({ "InlinedApi", "NewApi" })
	public void onRestore(View v)
	{
		FileLoader.Callback callback = new FileLoader.Callback()
		{
			@Override
			public void onFileSelected(File result) {

			    // Restore runs as an AsyncTask so parsing and provider inserts stay off the UI
			    // thread.
			    new RestoreTask().execute(result);
			}
		};
			
		FileLoader fileLoader = new FileLoader(getApplicationContext(),"Bookmark",Bookmark.this,callback);
		fileLoader.askBackupLocation();
	}
    
    /**
     * total comes from the file's allbooks count and i counts inserted bookmarks; together they
     * drive the progress bar.
     */
    private class RestoreTask extends AsyncTask<File, Integer, String> {
   	 
        int total = 0;
        int i = 0;

        protected void onPreExecute() {
             super.onPreExecute();
             mProgressDialog = new ProgressDialog(Bookmark.this);
             mProgressDialog.setMessage("Restoring Bookmarks");
             mProgressDialog.setIndeterminate(true);
             // The dialog starts indeterminate because total is unknown until the root element is
             // read; onProgressUpdate later switches it to a determinate bar.
             mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
             mProgressDialog.setCancelable(true);
             mProgressDialog.show();
        }
 
        @Override
        protected String doInBackground(File... files) {
            try {
                ContentResolver cr = getContentResolver();
            	XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                File myFile = files[0];
    			InputStream in_s = new BufferedInputStream(new FileInputStream(myFile));
    			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    			parser.setInput(in_s, null);
    			
    			int eventType = parser.getEventType();
    			
    			while (eventType != XmlPullParser.END_DOCUMENT) 
                {
                	switch (eventType)
                	{
	                	case XmlPullParser.START_DOCUMENT:
	                		
	                		break;
	                	case XmlPullParser.START_TAG:
	                		
	                		String name = parser.getName();
	                		if (name.equals("allbooks")) 
	                		{  
	                			// The first attribute of allbooks is taken as the count, so the
	                			// file must list it first.
	                			total = Integer.parseInt(parser.getAttributeValue(0));
	                        }
	                		else if (name.equals("books"))
		       			    {
			                	ContentValues book = new ContentValues();
		       			    	
			                	// Attributes are read by position, so title, visits, date and URL
			                	// must appear in that order on each books element, or values land
			                	// in the wrong columns.
			                	book.put(Browser.BookmarkColumns.TITLE, parser.getAttributeValue(0));
	                			book.put(Browser.BookmarkColumns.VISITS, parser.getAttributeValue(1));
	                			book.put(Browser.BookmarkColumns.DATE, parser.getAttributeValue(2));
	                			book.put(Browser.BookmarkColumns.URL, parser.getAttributeValue(3));
	                			// BOOKMARK set to 1 stores the row as a bookmark rather than a
	                			// plain history entry.
	                			book.put(Browser.BookmarkColumns.BOOKMARK, 1);
	                			
	                			cr.insert(Browser.BOOKMARKS_URI, book);
	                			
	                			i = i + 1;
			                	// Sends the running count to the UI thread, for example 10 after
			                	// the tenth insert.
			                	publishProgress(i); 
		       			    }
	                		break;
	                	case XmlPullParser.END_TAG:
	                	{
	                		break;
	                	}
                	}
                	// Should always have this at the bottom.
                	eventType = parser.next();
                }
                in_s.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Each failure returns a message for onPostExecute to show, while success returns
                // null and shows no toast.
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
 
        protected void onProgressUpdate(Integer... values) {
             super.onProgressUpdate(values);
             mProgressDialog.setIndeterminate(false);
             // The maximum is reset from total on every update; with total 40 and a value of 10,
             // the bar shows 10 of 40.
             mProgressDialog.setMax(total);
             mProgressDialog.setProgress(values[0]);              
        }
 
        @Override
        protected void onPostExecute(String result) {
             mProgressDialog.dismiss();
             if (result != null)
                 Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
             // The interstitial appears only if it has finished loading since onCreate; otherwise
             // nothing is shown.
             if (interstitial.isLoaded()) {
            	    interstitial.show();
            	  }
        }
   }
}
