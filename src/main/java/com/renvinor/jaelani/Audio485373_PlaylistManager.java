/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by
 * ACTION_* intents and reporting results as local broadcasts built from the BROADCAST_* actions
 * and EXTRA_* keys. Each step writes its PlaylistStatus to a volatile field and to private
 * SharedPreferences, so other components can query it through readStatus and the is* helpers. A
 * successful load or expand stores its result in the static sharedPlaylist, which ACTION_EXPAND
 * expands and ACTION_SAVE writes, so a load or setSharedPlaylist must come first. ACTION_CANCEL is
 * acted on in onStartCommand, setting flags the worker checks.
 */
package com.renvinor.jaelani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485373_PlaylistManager extends IntentService {
	// PlaylistManager Broadcast and Action prefix
	private static final String
	PACKAGE_PREFIX = "com.renvinor.jaelani.Audio485373.",
	PACKAGE_ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.action.",
	PACKAGE_BROADCAST_PREFIX = PACKAGE_PREFIX + "PlaylistManager.broadcast.";

	// Broadcast suffixes
	public static final String
	SUFFIX_PLAYLIST_LOADED = "PLAYLIST_LOADED",
	SUFFIX_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED",
	SUFFIX_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED",
	SUFFIX_PLAYLIST_SAVED = "PLAYLIST_SAVED",
	SUFFIX_ERROR = "ERROR";

	// Types of Broadcasts
	public static final String
	BROADCAST_PLAYLIST_LOADED = PACKAGE_BROADCAST_PREFIX + SUFFIX_PLAYLIST_LOADED,
	BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_BROADCAST_PREFIX + SUFFIX_PLAYLIST_NOT_LOADED,
	BROADCAST_PLAYLIST_EXPANDED = PACKAGE_BROADCAST_PREFIX + SUFFIX_PLAYLIST_EXPANDED,
	BROADCAST_PLAYLIST_SAVED = PACKAGE_BROADCAST_PREFIX + SUFFIX_PLAYLIST_SAVED,
	BROADCAST_ERROR = PACKAGE_BROADCAST_PREFIX + SUFFIX_ERROR;

	// Types of Actions
	public static final String
	ACTION_LOAD = PACKAGE_ACTION_PREFIX + "LOAD",
	ACTION_SAVE = PACKAGE_ACTION_PREFIX + "SAVE",
	ACTION_CANCEL = PACKAGE_ACTION_PREFIX + "CANCEL",
	ACTION_EXPAND = PACKAGE_ACTION_PREFIX + "EXPAND";

	// Extras
	public static final String
	EXTRA_FILES_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_FILENAME = "com.renvinor.jaelani.PlaylistManager.extra.FILENAME",
	EXTRA_MAX_AGE_MILLISECS = "com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.renvinor.jaelani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	EXTRA_STATUS = "com.renvinor.jaelani.PlaylistManager.extra.STATUS",
	EXTRA_PLAYLIST_ID = "com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID";

	
	/**
	 * Common leading part of every ACTION_ and BROADCAST_ string defined above.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + "PlaylistManager.";
	}
	
	private static final String PRIVATE_PREFS_NAME = PACKAGE_PREFIX
			+ "PlaylistManager";
	private static final String PRIVATE_PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared in this class, so once set, later loads and
	 * expands on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it holds the playlist that later expand
	 * and save requests use.
	 */
	private static Playlist sharedPlaylist;

	public Audio485373_PlaylistManager() {
		super("Audio485373_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, which loadPlaylist applies only when the age
	 * limit is positive; an intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio485373_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename).putExtra(
				EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or hits an IO error.
	 * A failed load sets ERROR_LOADING; a cancelled one leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// The time is taken before the load starts, and the playlist's age is measured
				// from it.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				}

				// A negative age means a timestamp later than now, which is also treated as stale.
				// Example: limit 86400000 and a timestamp 25 hours old give an age of 90000000, so
				// STALE.
				long playlistAge = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0 &&
						(playlistAge < 0 || playlistAge > maxAgeMillis)) {
					// Playlist is stale (i.e. too old)...
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The status is FRESH before AudioService is told about the new playlist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				PRIVATE_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PRIVATE_PREF_STATUS)) {
			// Stored names come from setStatus; a string that is not a PlaylistStatus constant
			// name makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(
					PRIVATE_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING; a null filename is
		// left out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is persisted before writing, and onDestroy checks it so that a save in progress
		// is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PRIVATE_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PRIVATE_PREF_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the next step;
				// blocking is acceptable on the worker thread.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Report the failure with the current status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set just before, so callers set the status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)  {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts both as loading and, in isSaving, as saving.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless the status is SAVING; an active expander
		// is cancelled regardless.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;

			// Load Playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent extra means a one-day age limit in milliseconds.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist returns null for cancelled, stale, missing and failed loads; the
				// check below separates cancellation, seen through the service flag or either
				// worker, from the rest, which the status tells apart.
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Broadcast the loaded Playlist
				if (! cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
					if (null != playlist) {
						if (null != playlist) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before broadcasting, so receivers calling
							// getSharedPlaylist see the new one.
							sharedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Problem loading file...
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					// Cancellation overwrites whatever status the load left behind.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			// Expand Playlist with unloaded Tracks
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once into a local, so a later setSharedPlaylist does
				// not change the playlist being expanded.
				Playlist initialPlaylist = sharedPlaylist;
				if (null == initialPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String initialPlaylistId = initialPlaylist.id;
				boolean saveAfterExpanding = false;
				playlist = null;

				// Get the arrays to expand the playlist with from Intent
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each resource ID defaults to 0 when the extra is absent;
				// Resources.getStringArray throws Resources.NotFoundException for an ID that names
				// no array, and that exception is not caught here.
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so saving can be requested with it;
				// savePlaylist then reports ERROR_SAVING.
				if (! "".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Expand it
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;

				// Proceed to expand
				} else if (null != initialPlaylist) {
					Resources res = getResources();
					if (null == res) {
						playlist = null;
					} else {
						// The expander starts with the shared playlist's id and title; the folder
						// and the expand, shuffle and repeat modes are copied onto it next.
						playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id,
										initialPlaylist.title);
								if (null == playlistExpander) {
									playlist = null;
								} else {
									String[] files = res.getStringArray(
											filesResId);
									String[] titles = res.getStringArray(
											titlesResId);
									String[] descriptions = res.getStringArray(
											descriptionsResId);
									String[] trackTypes = res.getStringArray(
											trackTypesResId);
									// Carry over the shared Playlist's properties
									playlistExpander.folder =
											initialPlaylist.folder;
									playlistExpander.expandMode
									= initialPlaylist.expandMode;
									playlistExpander.shuffleMode =
											initialPlaylist.shuffleMode;
									playlistExpander.repeatMode =
											initialPlaylist.repeatMode;
									playlist = playlistExpander
											.expand(files, titles,
													descriptions,
													trackTypes)
													.build();
								}
					}
				}

				// Broadcast the expanded Playlist
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylistId);
				} else if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// AudioService is notified and the shared playlist replaced before the
						// broadcast goes out.
						sharedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}

					// If requested to save after expanding, save it...
					if (saveAfterExpanding) {
						// The save reuses the request's filename, and its own SAVED or ERROR
						// broadcast follows the EXPANDED one.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, initialPlaylistId);
				}
			// Save a playlist
			// Always saves the sharedPlaylist
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVING is set here and again inside savePlaylist; with no shared playlist the
				// request ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so the flags
				// reach a worker still handling an earlier intent; the CANCEL intent is still
				// queued by super.onStartCommand, and onHandleIntent does nothing with it.
				cancelled = true;
				if (null != playlistLoader) {
					// The loader is cancelled by setting its state directly, while the expander
					// has its own cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
