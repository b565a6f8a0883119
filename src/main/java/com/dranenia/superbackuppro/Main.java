/*
 * Runs the main menu: it opens the help screen on first run, lays a left-hand sliding menu over
 * the content, loads a banner and two interstitial ads, and starts each backup screen from its
 * handler. Dropbox sign-in spans two callbacks: onCreate starts OAuth when upload is on in the
 * "backup_pref" file but no token is saved, and onResume, which runs again after the user comes
 * back, stores the token.
 */
package com.dranenia.superbackuppro;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.dropbox.core.android.Auth;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Main menu screen.
 */
public class Main extends Activity {
	SlidingMenu menu;
	private InterstitialAd interstitial;
	private InterstitialAd interstitialEntry;

	@Override
	public void onBackPressed() {
		// An open sliding menu is closed instead of leaving the screen.
		if (menu.isMenuShowing()) {
			menu.showContent();
		} else {
			// The exit ad shows only if it has finished loading; either way the activity then
			// finishes.
			if (interstitial.isLoaded()) {
				interstitial.show();
				super.onBackPressed();
			}else{
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		if (settings.getBoolean("db_backup", false)) {
			String accessToken = settings.getString("access-token", null);
			if (accessToken == null) {
				Auth.startOAuth2Authentication(getApplicationContext(), getString(R.string.app_key));
			}
		}

		// The flag defaults to true, so help opens on a fresh install until false is stored under
		// this key.
		if (settings.getBoolean("showhelp", true)) {
			startActivity(new Intent(Main.this, Help.class));
		}
		setContentView(R.layout.main);
		// Called after setContentView so the inflated layout exists when the menu attaches to the
		// activity.
		iniMenu();
		AdView adView = (AdView) this.findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Both interstitials start loading here: interstitial serves the back button and
		// interstitialEntry the four backup screens.
		AdRequest interstitialRequest = new AdRequest.Builder().build();
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitial.loadAd(interstitialRequest);

		AdRequest interstitialEntryRequest = new AdRequest.Builder().build();
		interstitialEntry = new InterstitialAd(this);
		interstitialEntry.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialEntry.loadAd(interstitialEntryRequest);
	}

	private void iniMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);
	}

	private void showAd() {
		// An entry ad that is still loading or failed is simply skipped.
		if (interstitialEntry.isLoaded()) {
			interstitialEntry.show();
		}
	}

	public void onContact(View v) {
		startActivity(new Intent(Main.this, Contacts.class));
		showAd();
	}

	public void onCallLog(View v) {
		startActivity(new Intent(Main.this, CallLogs.class));
		showAd();
	}

	public void onSms(View v) {
		startActivity(new Intent(this, Sms.class));
		showAd();
	}

	public void onBook(View v) {
		startActivity(new Intent(this, Bookmark.class));
		showAd();
	}
	
	/**
	 * Schedule, About and Help open without the entry ad.
	 */
	public void onSchedule(View v) {
		startActivity(new Intent(this, ScheduledPreference.class));
	}
	
	public void onAbout(View v) {
		startActivity(new Intent(this, About.class));
	}

	public void onHelp(View v) {
		startActivity(new Intent(this, Help.class));
	}

	public void onToggle(View v) {
		menu.showMenu();
	}

	@Override
	protected void onDestroy() {
		// Clears any notifications left by this application.
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, backup notices included.
		notificationManager.cancelAll();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences settings = getSharedPreferences("backup_pref", MODE_PRIVATE);
		String accessToken = settings.getString("access-token", null);
		// Only when no token is saved: getOAuth2Token returns the token from the latest completed
		// sign-in, or null, and a found one is stored so later launches skip sign-in.
		if (accessToken == null) {
			accessToken = Auth.getOAuth2Token();
			
			if (accessToken != null) {
				settings.edit().putString("access-token", accessToken).apply();
			}
		}
	}
}
