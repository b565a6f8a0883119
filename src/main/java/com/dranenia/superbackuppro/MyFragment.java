/*
 * Builds one page of a paged screen: newInstance packs a title, a note and a page number into the
 * fragment's arguments, and onCreateView reads them back to fill the shared page layout and mark
 * which page is current.
 */
package com.dranenia.superbackuppro;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MyFragment extends Fragment {

	public static final MyFragment newInstance(String title, String note,
			int page) {
		MyFragment f = new MyFragment();
		// Storing the values as arguments rather than fields lets the framework restore them when
		// it recreates the fragment through its no-argument constructor.
		Bundle bdl = new Bundle(3);
		bdl.putString("title", title);
		bdl.putString("note", note);
		bdl.putInt("page", page);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String title = getArguments().getString("title");
		String note = getArguments().getString("note");
		int page = getArguments().getInt("page");

		View v = inflater.inflate(R.layout.adapter, container, false);
		TextView tv_title = (TextView) v.findViewById(R.id.title);
		TextView tv_notes = (TextView) v.findViewById(R.id.notes);
		tv_title.setText(title);
		tv_notes.setText(note);
		
		// Pages 1 to 6 each highlight their own indicator, textView1 to textView6, and pick the
		// image: for example page 3 colours textView3 and shows the dropbox drawable, while pages
		// 2 and 6 hide the image but keep its space (INVISIBLE, not GONE). Any other page number
		// leaves the layout's defaults untouched.
		if (page == 1) {
			TextView pno = (TextView) v.findViewById(R.id.textView1);
			pno.setBackgroundColor(Color.parseColor("#0f8fe1"));
			ImageView img = (ImageView) v.findViewById(R.id.imag);
			img.setImageResource(R.drawable.highres);
		} else if (page == 2) {
			TextView pno = (TextView) v.findViewById(R.id.textView2);
			pno.setBackgroundColor(Color.parseColor("#0f8fe1"));
			ImageView img = (ImageView) v.findViewById(R.id.imag);
			img.setVisibility(View.INVISIBLE);
		} else if (page == 3) {
			TextView pno = (TextView) v.findViewById(R.id.textView3);
			pno.setBackgroundColor(Color.parseColor("#0f8fe1"));
			ImageView img = (ImageView) v.findViewById(R.id.imag);
			img.setImageResource(R.drawable.dropbox);
		} else if (page == 4) {
			TextView pno = (TextView) v.findViewById(R.id.textView4);
			pno.setBackgroundColor(Color.parseColor("#0f8fe1"));
			ImageView img = (ImageView) v.findViewById(R.id.imag);
			img.setImageResource(R.drawable.ads);
		} else if (page == 5) {
			TextView pno = (TextView) v.findViewById(R.id.textView5);
			pno.setBackgroundColor(Color.parseColor("#0f8fe1"));
			ImageView img = (ImageView) v.findViewById(R.id.imag);
			img.setImageResource(R.drawable.like);
		} else if (page == 6) {
			TextView pno = (TextView) v.findViewById(R.id.textView6);
			pno.setBackgroundColor(Color.parseColor("#0f8fe1"));
			ImageView img = (ImageView) v.findViewById(R.id.imag);
			img.setVisibility(View.INVISIBLE);
		}

		return v;
	}
}
