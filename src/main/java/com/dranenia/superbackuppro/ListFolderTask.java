/*
 * Follows the same pattern as DownloadFileTask. A progress dialog spans the call, a DbxException
 * is stored instead of thrown, and onPostExecute picks onError or onDataLoaded by whether one was
 * stored.
 */
package com.dranenia.superbackuppro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists a Dropbox folder in the background and hands the listing, or the failure, to the
 * callback on the main thread.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

	private final Activity activity;
	private final DbxClientV2 mDbxClient;
	private final Callback mCallback;
	private Exception mException;
	private ProgressDialog mProgressDialog;

	public interface Callback {
		void onDataLoaded(ListFolderResult result);

		void onError(Exception e);
	}

	public ListFolderTask(Activity activity, DbxClientV2 dbxClient, Callback callback) {
		this.activity = activity;
		mDbxClient = dbxClient;
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(activity, null, "Loading Dropbox files");
	}

	@Override
	protected ListFolderResult doInBackground(String... params) {
		try {
			// params[0] is the Dropbox folder path; any later arguments are ignored.
			return mDbxClient.files().listFolder(params[0]);
		} catch (DbxException e) {
			mException = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(ListFolderResult result) {
		// Dismissed on every outcome, error or not, before the callback runs.
		mProgressDialog.dismiss();
		if (mException != null) {
			mCallback.onError(mException);
		} else {
			mCallback.onDataLoaded(result);
		}
	}
}
