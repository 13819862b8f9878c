package com.renvinor.jaelani;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures of a live stream's status line, as its server's status page gives them:
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * in the page's body. empty() is the shared "no data" value, which callers compare by identity.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Stream status: 1 while a source feeds the stream, 0 otherwise. */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbps. */
	public final int bitrate;
	private final String description;

	StreamMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String description) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * The current song title, never null; empty when the server gives none.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Reads a status page. The six numbers are required; the song title may be left out, and may
	 * hold commas. Example: "&lt;body&gt;3,1,7,100,5,128,Artist - Song&lt;/body&gt;" is online
	 * with 3 current, 5 unique, 7 peak and 100 max listeners at 128 kbps.
	 *
	 * @return null when the page is not a status page
	 */
	static StreamMetadata parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		String[] fields = body.group(1).trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamMetadata(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
				numbers[5], fields.length > 6 ? fields[6] : "");
	}
}
