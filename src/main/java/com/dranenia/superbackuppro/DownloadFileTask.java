/*
 * Runs in three steps: onPreExecute shows a blocking progress dialog on the main thread,
 * doInBackground writes the download to external storage, and onPostExecute dismisses the dialog
 * and reports through Callback. A failure is kept in mException rather than thrown. The callback
 * is chosen by that field, not by the returned file.
 */
package com.dranenia.superbackuppro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into the backup folder of its type in the background, and hands the
 * local file, or the failure, to the callback on the main thread.
 */
public class DownloadFileTask extends AsyncTask<Metadata, Void, File> {

	private final Activity activity;
	private final DbxClientV2 mDbxClient;
	private final Callback mCallback;
	private final String fileType;
	/**
	 * Set only on the worker thread and read in onPostExecute after the task has finished.
	 */
	private Exception mException;
	private ProgressDialog mProgressDialog;

	public interface Callback {
		void onDownloadComplete(File result);

		void onError(Exception e);
	}

	public DownloadFileTask(Activity activity, DbxClientV2 dbxClient, Callback callback, String fileType) {
		this.activity = activity;
		mDbxClient = dbxClient;
		mCallback = callback;
		this.fileType = fileType;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(activity, null, "Downloading");
	}

	@Override
	protected File doInBackground(Metadata... params) {
		// Only the first Metadata is downloaded.
		Metadata metadata = params[0];
		File folder = new File(Environment.getExternalStorageDirectory().toString()
				+ "/Super Backup Pro/" + fileType + "/");
		folder.mkdirs();
		// Named after the remote file, so a local file of the same name in that folder is
		// overwritten.
		File file = new File(folder, metadata.getName());

		try (OutputStream out = new FileOutputStream(file)) {
			mDbxClient.files().download(metadata.getPathLower()).download(out);
			return file;
		} catch (DbxException | IOException e) {
			mException = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(File result) {
		mProgressDialog.dismiss();
		if (mException != null) {
			mCallback.onError(mException);
		} else {
			mCallback.onDownloadComplete(result);
		}
	}
}
