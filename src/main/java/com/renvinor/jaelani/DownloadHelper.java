package com.renvinor.jaelani;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's server, "/7.html" on the host and port of the
 * stream's URL, and reads its status line into a StreamMetadata. A failed fetch hands on null.
 * A DownloadListener also hears why it failed, together with the stream's URL: RESULT_IO_ERROR
 * and RESULT_NOT_STATUS_PAGE mean the URL has no usable status page, so that screens need not
 * ask again; RESULT_HTTP_ERROR is an error answer of the server.
 */
public class DownloadHelper extends TrackInfoTask<String, StreamMetadata> {
	public static final int RESULT_IO_ERROR = -1;
	public static final int RESULT_HTTP_ERROR = -2;
	public static final int RESULT_NOT_STATUS_PAGE = -3;
	// A status page is a few hundred bytes; no more than this is read
	private static final int MAX_PAGE_BYTES = 8192;

	public interface Listener {
		/** @param metadata null when the fetch failed */
		void onMetadata(StreamMetadata metadata);
	}

	public interface DownloadListener extends Listener {
		/** Called before onMetadata(null) with the stream's URL and one of the RESULT_ codes. */
		void onFetchFailed(String uri, int resultCode);
	}

	private final Listener listener;
	private String uri;
	private int resultCode;

	public DownloadHelper(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		uri = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// Status servers answer with the stream itself unless the client reads as a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					resultCode = RESULT_HTTP_ERROR;
					return null;
				}
				InputStream in = connection.getInputStream();
				byte[] page = new byte[MAX_PAGE_BYTES];
				int length = 0;
				int n;
				while (length < page.length && (n = in.read(page, length, page.length - length)) > 0) {
					length += n;
				}
				StreamMetadata metadata = StreamMetadata.parse(new String(page, 0, length, "UTF-8"));
				if (metadata == null) {
					resultCode = RESULT_NOT_STATUS_PAGE;
				}
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			resultCode = RESULT_IO_ERROR;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata == null && listener instanceof DownloadListener) {
			((DownloadListener) listener).onFetchFailed(uri, resultCode);
		}
		listener.onMetadata(metadata);
	}
}
