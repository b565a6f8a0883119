package com.dranenia.superbackuppro;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: the app's name, version and support address.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static screen: the layout holds all of its content.
		setContentView(R.layout.about);
	}
}
