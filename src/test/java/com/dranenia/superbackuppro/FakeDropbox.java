/*
 * Answers the Dropbox SDK's HTTP calls from the files map, with no network involved. Each POST
 * opened by startPost is decided only when finish runs. A URL ending in files/list_folder gets a
 * JSON listing built from the metadata of each stored name. Any other POST is treated as a
 * download, whose path is read from the Dropbox-API-Arg header. Tests fill files and set failing
 * before the SDK call reaches finish, and GET and PUT always throw.
 */
package com.dranenia.superbackuppro;

import com.dropbox.core.http.HttpRequestor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dropbox's HTTP API for one app folder, answered in memory so that no test reaches a network:
 * files/list_folder lists the files held here, files/download sends one back. With failing set,
 * every call fails as an unreachable server does.
 */
class FakeDropbox extends HttpRequestor {

	/**
	 * Keys are names without the leading slash, and values are the file contents. The TreeMap
	 * keeps listings in sorted name order, and metadata takes each reported size from the value's
	 * length.
	 */
	final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	/**
	 * Read inside finish, so it also fails an upload that was opened before the flag was set.
	 */
	boolean failing;

	@Override
	public Uploader startPost(final String url, final Iterable<Header> headers) {
		return new Uploader() {
			// Holds whatever the SDK writes as the request body, but no reply looks at it.
			private final ByteArrayOutputStream body = new ByteArrayOutputStream();

			@Override
			public OutputStream getBody() {
				return body;
			}

			@Override
			public void close() {
			}

			@Override
			public void abort() {
			}

			@Override
			public Response finish() throws IOException {
				if (failing) {
					throw new IOException("Dropbox can't be reached");
				}
				if (url.endsWith("/files/list_folder")) {
					StringBuilder entries = new StringBuilder();
					for (String name : files.keySet()) {
						// Puts a comma before every entry except the first, so names "a" and "b"
						// give {a},{b}. An empty map gives an empty entries array.
						entries.append(entries.length() == 0 ? "" : ",").append(metadata(name));
					}
					// has_more false marks the listing as complete in one page. The cursor's value
					// is arbitrary.
					String json = "{\"entries\":[" + entries + "],\"cursor\":\"c\",\"has_more\":false}";
					return new Response(200, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
							Collections.<String, List<String>>emptyMap());
				}
				// Takes the path from the JSON header without its slash, so {"path": "/a.vcf"}
				// gives a.vcf, which is the key into files.
				Matcher path = Pattern.compile("\"path\":\\s*\"/([^\"]*)\"").matcher(header(headers, "Dropbox-API-Arg"));
				path.find();
				// Returns the download as the file's bytes, with its metadata in the
				// dropbox-api-result header.
				return new Response(200, new ByteArrayInputStream(files.get(path.group(1))),
						Collections.singletonMap("dropbox-api-result", Collections.singletonList(metadata(path.group(1)))));
			}
		};
	}

	/**
	 * Derives the id, path_lower and path_display from the name unchanged, so path_lower keeps the
	 * name's case.
	 */
	private String metadata(String name) {
		return "{\".tag\":\"file\",\"name\":\"" + name + "\",\"id\":\"id:" + name + "\",\"client_modified\":"
				+ "\"2024-01-01T00:00:00Z\",\"server_modified\":\"2024-01-01T00:00:00Z\",\"rev\":\"0123456789abcdef\","
				+ "\"size\":" + files.get(name).length + ",\"path_lower\":\"/" + name + "\",\"path_display\":\"/" + name + "\"}";
	}

	/**
	 * Returns the value of the first header whose key matches exactly, case included, or "" when
	 * none matches.
	 */
	private static String header(Iterable<Header> headers, String key) {
		for (Header header : headers) {
			if (header.getKey().equals(key)) {
				return header.getValue();
			}
		}
		return "";
	}

	@Override
	public Response doGet(String url, Iterable<Header> headers) {
		// Only POST is answered. The URL is the exception message, so a failing test names the
		// endpoint it called.
		throw new UnsupportedOperationException(url);
	}

	@Override
	public Uploader startPut(String url, Iterable<Header> headers) {
		throw new UnsupportedOperationException(url);
	}
}
