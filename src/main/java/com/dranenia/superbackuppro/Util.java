package com.dranenia.superbackuppro;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Dropbox helpers for the stored "access-token" in backup_pref.
 */
public class Util {

	/**
	 * Built as the backup services build theirs; one config serves every client.
	 */
	static DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
			.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
			.build();

	public static boolean hasToken(Context context) {
		// Only checks that a token is stored. Dropbox itself is not asked.
		return accessToken(context) != null;
	}

	/**
	 * A client for the stored token, or null when no Dropbox sign-in is stored.
	 */
	public static DbxClientV2 getDBClient(Context context) {
		String accessToken = accessToken(context);
		// requestConfig is read at each call, so replacing it changes every client built
		// afterwards.
		return accessToken == null ? null : new DbxClientV2(requestConfig, accessToken);
	}

	private static String accessToken(Context context) {
		return context.getSharedPreferences("backup_pref", Context.MODE_PRIVATE)
				.getString("access-token", null);
	}
}
