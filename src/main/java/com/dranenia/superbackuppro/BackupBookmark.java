/*
 * Exports the device's browser bookmarks to a timestamped XML file on external storage when the
 * service is created, then optionally uploads that file to Dropbox. onCreate makes the target
 * folder and starts ExportBookmarks. Its doInBackground queries the bookmarks provider, writes the
 * file and records the outcome in the shared empty flag. onPostExecute reads that flag on the main
 * thread to pick the notification, save the last-backup time and launch the upload. The cursor
 * field is opened in the background step and closed in the final step, after which the service
 * stops itself.
 */
package com.dranenia.superbackuppro;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.util.Xml;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class BackupBookmark extends Service {

    /**
     * Shared by doInBackground, which opens it, and onPostExecute, which reads its count for the
     * message and then closes it.
     */
    Cursor cur;
    // 1: no bookmarks to back up, 2: the backup file could not be written
    int empty = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

        // The folder must exist before the export creates its file inside it; mkdirs returning
        // false for an existing folder is harmless here.
        File bookmarkDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Bookmark/");
        bookmarkDirectory.mkdirs();

        // The provider query and file writes run off the main thread; doInBackground never reads
        // the empty string argument.
        new ExportBookmarks().execute("");
    }

    public void notifyNow(String ticket, String title, String content) {
        NotifyMe nm = new NotifyMe();
        nm.notifyBackup(4, ticket, title, content, this);
    }

    /**
     * Uploads the local file at path f to the Dropbox root as fname, replacing any remote file of
     * that name; it does network I/O, so it is only started on its own thread.
     */
    public void onDBBackup(String f, String fname) {
        SharedPreferences prefs = getSharedPreferences("backup_pref", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);

        // Without a stored token no client can be built, so the local file stays the only copy.
        if (accessToken == null) {
            notifyNow("Dropbox Authentication Required", "Dropbox SDK Update", "Please authenticate again.");
        } else {
            // Create Dropbox client
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            DbxClientV2 sDbxClient = new DbxClientV2(requestConfig, prefs.getString("access-token", null));

            try (InputStream in = new FileInputStream(new File(f))) {
                sDbxClient.files().uploadBuilder("/" + fname).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);

            } catch (DbxException | IOException ex) {
                // Failures are reported but not retried; the backup remains on the device.
                notifyNow("Dropbox upload failed", "Dropbox upload failed", fname + " is saved on your phone only");
            }
        }
    }

    private class ExportBookmarks extends AsyncTask<String, Integer, String> {
        /**
         * Full path and bare name of the backup, set in doInBackground and handed to the upload
         * thread; both stay null when no file was written.
         */
        String f, fname;

        @Override
        protected void onPreExecute() {
            notifyNow("Backing up Bookmarks", "Backing up Bookmarks", "You will be notified when backup is complete");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            ContentResolver cr = getContentResolver();
            // Only rows with bookmark = 1 are selected, so history rows in the same table are left
            // out; sorting by URL gives a stable order.
            cur = cr.query(Browser.BOOKMARKS_URI, null, "bookmark = 1 ", null, "url ASC");

            try {
                // A null cursor makes getCount throw, which lands in the generic catch below and
                // is reported as no bookmarks found.
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    // One Date feeds every format call, so the created file, f and fname share one
                    // name: bookmark_ plus year through second joined by underscores.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
                    Date now = new Date();
                    File bookmarkfile = new File(Environment.getExternalStorageDirectory() + "/Super Backup Pro/Bookmark/bookmark_" + s.format(now) + ".xml");
                    bookmarkfile.createNewFile();
                    f = Environment.getExternalStorageDirectory().toString() + "/Super Backup Pro/Bookmark/bookmark_" + s.format(now) + ".xml";
                    fname = "bookmark_" + s.format(now) + ".xml";
                    // FileWriter truncates the file just created; the XML is built in memory and
                    // written in a single call at the end.
                    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(f)));
                    XmlSerializer xmlSerializer = Xml.newSerializer();
                    StringWriter writer = new StringWriter();
                    xmlSerializer.setOutput(writer);

                    xmlSerializer.startDocument("UTF-8", true);
                    xmlSerializer.startTag("", "allbooks");

                    String btitle, bvisits, burl, bdate;
                    xmlSerializer.attribute("", "count", String.valueOf(cur.getCount()));

                    do {
                        btitle = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.TITLE));
                        bvisits = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.VISITS));
                        bdate = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.DATE));
                        burl = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.URL));

                        xmlSerializer.startTag("", "books");
                        // Missing titles and dates become empty attributes, so every books element
                        // carries the same four attributes.
                        xmlSerializer.attribute("", "title", btitle != null ? btitle : "");
                        xmlSerializer.attribute("", "visits", bvisits);

                        if (bdate != null)
                            xmlSerializer.attribute("", "date", bdate);
                        else
                            xmlSerializer.attribute("", "date", "");

                        xmlSerializer.attribute("", "url", burl);
                        xmlSerializer.endTag("", "books");
                    } while (cur.moveToNext());

                    xmlSerializer.endTag("", "allbooks");
                    xmlSerializer.endDocument();
                    xmlSerializer.flush();
                    // Nothing reaches the file until the whole document is serialized, so an
                    // exception mid-loop leaves the new file empty.
                    String dataWrite = writer.toString();
                    bufferedWriter.write(dataWrite);
                    bufferedWriter.close();
                } else {
                    empty = 1;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must precede IOException because it is a subclass; each
                // I/O or serializer failure maps to code 2.
                e.printStackTrace();
                empty = 2;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                empty = 2;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                empty = 2;
            } catch (IOException e) {
                e.printStackTrace();
                empty = 2;
            } catch (Exception e) {
                // Any other exception maps to code 1 and is shown as no bookmarks found.
                e.printStackTrace();
                empty = 1;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (empty == 0) {
                notifyNow("Bookmarks backup complete", "Bookmarks backup complete", cur.getCount() + " Bookmarks backed up");

                SharedPreferences settings = getSharedPreferences("backup_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                SimpleDateFormat s = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
                // Stores a readable time of the last successful bookmark backup under
                // bookmarkbackup in backup_pref.
                editor.putString("bookmarkbackup", s.format(new Date()));
                editor.commit();


                boolean dbBackup = settings.getBoolean("db_backup", false);

                // Upload needs both db_backup in backup_pref and db_bookmark in the default
                // preferences; either one false skips it.
                if (dbBackup) {
                    // A new thread is used because onPostExecute runs on the main thread, where
                    // Android forbids network calls.
                    if (PreferenceManager.getDefaultSharedPreferences(BackupBookmark.this).getBoolean("db_bookmark", false))
                        new Thread(new Runnable() {
                            public void run() {
                                onDBBackup(f, fname);
                            }
                        }).start();
                }
            } else if (empty == 2) {
                notifyNow("Bookmarks backup failed", "Bookmarks backup failed", "The backup file could not be written");
            } else {
                notifyNow("No Bookmarks found in your phone", "No Bookmarks found in your phone", "Try again when you have some.");
            }

            // Closed here rather than in doInBackground because the success message still needs
            // the count.
            if (cur != null)
                cur.close();
            // The upload thread, if started, is not waited for.
            stopService(new Intent(BackupBookmark.this, BackupBookmark.class));
        }
    }
}
