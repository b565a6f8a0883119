/*
 * A ContentProvider built by at, which Robolectric registers under the given authority. Resolver
 * calls to that authority in the test reach it. query ignores every argument and returns the same
 * cursor, which starts empty with the given columns. Insert returns uris numbered in order, and
 * asset reads are served from vCard text that tests put in vCards.
 */
package com.dranenia.superbackuppro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Serves the rows it is given at a real authority, keeps what is inserted, and serves vCards by
 * the last segment of their uri.
 */
public class TestProvider extends ContentProvider {

	/**
	 * The same cursor object is returned to every query, so rows that tests add before the app
	 * queries are what it reads.
	 */
	MatrixCursor rows;
	final List<ContentValues> inserted = new ArrayList<ContentValues>();
	final Map<String, String> vCards = new HashMap<String, String>();

	static TestProvider at(String authority, String... columns) {
		TestProvider provider = Robolectric.buildContentProvider(TestProvider.class).create(authority).get();
		provider.rows = new MatrixCursor(columns);
		return provider;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return rows;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		inserted.add(values);
		// Numbers each insert by the count so far: the first gives uri/1, the second uri/2.
		return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// A ParcelFileDescriptor must come from a real file, so the vCard text is written to a
			// temp file first.
			File file = File.createTempFile("vcard", ".vcf");
			try (FileWriter out = new FileWriter(file)) {
				out.write(vCards.get(uri.getLastPathSegment()));
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
					0, file.length());
		} catch (IOException e) {
			// openAssetFile may only throw FileNotFoundException, so any I/O failure is rethrown
			// as one.
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Reports that nothing was deleted, and update below reports that nothing changed. Neither
	 * touches inserted or rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
