package com.renvinor.jaelani;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index (-1 for none), the shuffle and repeat modes, and
 * the asset folder that asset tracks are read from. A PlaylistExpander builds one from a screen's
 * resource arrays; a PlaylistLoader saves it as JSON and reads it back.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL is the user's next; COMPLETED is a track played to its end, which ONE_TRACK repeats.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * How the playlist is expanded from the screen's resource arrays.
	 */
	public enum ExpandMode { AUTOMATIC }

	public final String id;
	public final String title;
	public String folder;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * The play order in SHUFFLE mode, as item indices. The items themselves keep their order.
	 */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	private Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		shuffle();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index outside the playlist, -1 included.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentItem(int index) {
		return index == currentIndex;
	}

	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The index of the first item that matches item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first item with this uri, or -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order: the list's order, or the shuffle order in SHUFFLE
	 * mode. A track that ends under ONE_TRACK plays again. After the last track ALL_TRACKS starts
	 * over and OFF stays. Returns false when it did not move on.
	 */
	public boolean advance(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		return moveTo(position() + 1);
	}

	/**
	 * Moves to the previous track in play order. Before the first, ALL_TRACKS goes to the last and
	 * OFF stays. Without a current track it goes to the first. Returns false when it did not move.
	 */
	public boolean previous() {
		int position = position();
		return moveTo(position < 0 ? 0 : position - 1);
	}

	private int position() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private boolean moveTo(int position) {
		int size = items.size();
		if (position < 0 || position >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
				return false;
			}
			position = (position + size) % size;
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
		return true;
	}

	/**
	 * Draws a new shuffle order. The current track goes first, so the rest play after it.
	 */
	public void shuffle() {
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/**
	 * The same playlist by id, so a reloaded copy still counts. False for null.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * True only for this very playlist object.
	 */
	public boolean matchesPlaylist(Object other) {
		return this == other;
	}

	/**
	 * The same tracks in the same list and shuffle order, so shuffling one to match the other is
	 * not needed.
	 */
	public boolean isEquivalentTo(Playlist other) {
		if (other == null || other.size() != size() || !order.equals(other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called before playlists are compared. The comparisons share no state, so there is nothing to
	 * check.
	 */
	public static void checkState() {
	}

	/**
	 * True when the screen's tracks need the playlist manager, i.e. some track is a remote file or
	 * a live stream. Note the order: the types array first, then the files array.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		int count = res.getStringArray(filesRes).length;
		for (int i = 0; i < count; i++) {
			if (AudioItem.Source.fromType(types[i]) != AudioItem.Source.ASSET) {
				return true;
			}
		}
		return false;
	}

	private JSONObject toJson(long timestamp) throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("artist", item.artist)
					.put("album", item.album).put("year", item.year).put("source", item.source.name()));
		}
		return new JSONObject().put("timestamp", timestamp).put("id", id).put("title", title)
				.put("folder", folder).put("expandMode", expandMode.name())
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("currentIndex", currentIndex).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
					string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
			item.artist = string(track, "artist");
			item.album = string(track, "album");
			item.year = string(track, "year");
			items.add(item);
		}
		Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items);
		playlist.folder = string(json, "folder");
		playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.currentIndex = json.getInt("currentIndex");
		return playlist;
	}

	/**
	 * A null value is left out of the JSON, so an absent key reads back as null.
	 */
	private static String string(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	/**
	 * Saves a playlist as a JSON file in the app's private files, with the save time, and reads
	 * it back. A load runs in two steps: load reads the file and its timestamp, so the caller can
	 * judge its age before toPlaylist hands out the playlist.
	 */
	public static class PlaylistLoader {
		/**
		 * PENDING until load or save starts, then RUNNING, then DONE or FAILED. Another thread
		 * cancels a load by setting CANCELLED, which load checks between its steps.
		 */
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		/**
		 * The loaded file's save time, in ms since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		/**
		 * A missing file throws FileNotFoundException and a read error IOException. A file that
		 * holds no playlist ends FAILED, and a cancel ends CANCELLED, both without an exception.
		 */
		public void load(Context context, String filename) throws IOException {
			if (state != State.PENDING) {
				return;
			}
			state = State.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				try (InputStream in = context.openFileInput(filename)) {
					for (int n; (n = in.read(buffer)) > 0; ) {
						if (isCancelled()) {
							return;
						}
						bytes.write(buffer, 0, n);
					}
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				playlist = fromJson(json);
				timestamp = json.getLong("timestamp");
				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				// Not a playlist file: the load ends FAILED below.
			} finally {
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
		}

		/**
		 * The playlist that load read.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist with the current time as its save time. A save is never cut short
		 * by a cancel, so no half-written file is left.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			boolean saved = false;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson(System.currentTimeMillis()).toString()
						.getBytes(StandardCharsets.UTF_8));
				saved = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				state = saved ? State.DONE : State.FAILED;
			}
		}
	}

	/**
	 * Builds a playlist: on a screen from its four resource arrays (withResources), or on a
	 * playlist manager's worker thread (expand), where the main thread may cancel it.
	 */
	public static class PlaylistExpander {
		public String folder;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Becomes the playlist's id.
		 */
		public String playlistId;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each entry of the parallel arrays; the types are track-type strings
		 * (see AudioItem.Source). A cancel stops it between tracks.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.Source.fromType(trackTypes[i])));
			}
			finished = true;
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(playlistId, title, new ArrayList<>(items));
			playlist.folder = folder;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
}
