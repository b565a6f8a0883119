/*
 * Help screen, made of six swipeable pages in a ViewPager, each page built by
 * MyFragment.newInstance from a title, a text and a page number. Opening it also sets the
 * "showhelp" preference to false and creates the Sms, Contacts, Logs and Bookmark backup folders
 * on external storage, so the other screens find their folders in place.
 */
package com.dranenia.superbackuppro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Help extends FragmentActivity {

	MyPageAdapter pageAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showhelp", false);
		// commit writes synchronously, so the flag is saved before the rest of onCreate runs.
		editor.commit();
		
		// mkdirs returns false when a folder already exists instead of throwing; the Contacts and
		// Logs names match the folders CallLogs, Contacts and FileLoader read.
		try{
			File smsDirectory = new File(
					Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Sms/");
			smsDirectory.mkdirs();
			
	        File contactsDirectory = new File(
	                Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Contacts/");
	        contactsDirectory.mkdirs();
	        
	        File logsDirectory = new File(
	                Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Logs/");
	        logsDirectory.mkdirs();
	        
	        File bookmarkDirectory = new File(
	                Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Bookmark/");
	        bookmarkDirectory.mkdirs();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Pages appear in the order getFragments adds them.
		List<Fragment> fragments = getFragments();
		pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
		ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		pager.setAdapter(pageAdapter);
	}

	/**
	 * The third argument numbers the pages 1 to 6, in the same order as the list.
	 */
	private List<Fragment> getFragments(){
		List<Fragment> fList = new ArrayList<Fragment>();

		fList.add(MyFragment.newInstance("Welcome", "Super Backup Pro will help you backup your data " +
				"so that no matter what happens you have your data safe and secure.", 1));

		fList.add(MyFragment.newInstance("Backup Everything", "With Super Backup Pro you can back up" +
				" your Contacts, Call Logs, SMS and Bookmarks. Now even if you switch your phones " +
				"Super Backup Pro will come  for rescue.", 2));

		fList.add(MyFragment.newInstance("Now with Dropbox Support", "To secure your backup files, " +
				"Super Backup Pro can upload them to your Dropbox account. " +
				"Everything runs in background and is hassle free.", 3));

		fList.add(MyFragment.newInstance("About Ads", "The revenue we get from ads is what keeps" +
				" us going. Thank You for understanding us.", 4));

		fList.add(MyFragment.newInstance("Hope you like this app", "You can always get in touch " +
				"with the developers regarding any features or bugs. We would like to squash all the bugs " +
				"in our app. Mail us at support@backupapp.example", 5));

		fList.add(MyFragment.newInstance("Update Log - Version 1.1", "* Minor Bug Fixes.\n\nHit the " +
				"back button to get going!!", 6));

		return fList;
	}

}
