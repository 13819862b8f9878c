/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Load and expand replace the static
 * currentPlaylist, which expand and save then work on, so an expand or save needs a successful
 * load or setCurrentPlaylist first. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static readStatus helpers read without a service instance.
 * A cancel is caught in onStartCommand on the main thread and flags the running loader or
 * expander, which the worker checks after loading and around expanding.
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

public class Audio485391_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every result and error goes out through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.renvinor.jaelani.Audio485391.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.renvinor.jaelani.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Extras read by ACTION_EXPAND; a missing resource id reads as 0 and is still passed to
	 * getStringArray.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Every broadcast built here also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = "com.renvinor.jaelani.Audio485391.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is; a load intent without this extra gets the 86400000 ms default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio485391_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; each load or save replaces loader, and each expand replaces expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; only a successful load or expand, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL in onStartCommand; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	public Audio485391_PlaylistManager() {
		super("Audio485391_PlaylistManager");
	}

	/**
	 * Reads the value persisted by setStatus from the preferences file named after ACTION_PREFIX
	 * minus its trailing dot; a missing key gives UNKNOWN, and a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus fileStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains("STATUS")) {
				fileStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return fileStatus;
	}
	/**
	 * Updates the field used by broadcastError and onDestroy and persists the same value for
	 * readStatus; commit() finishes the write before returning.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * These helpers read the persisted value, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus fileStatus = readStatus(context);

		return (fileStatus == PlaylistStatus.LOADING || fileStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus fileStatus = readStatus(context);

		return (fileStatus == PlaylistStatus.SAVING || fileStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null whenever nothing was read: stale file, file not found, I/O error, or an open
	 * that was cancelled or failed. A failed open sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist localPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the file's age.
				long currentTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then sees loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					// If the file is older than the maximum age, don't load it; mark it STALE instead.
					long ageMillisecs = currentTimeMillisecs - loader.timestamp;
					// For example, with a max age of 1000 and a file stamped 5000 ms ago, the age
					// of 5000 exceeds it, so the result is STALE and null; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						localPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
						// goes out.
						AudioService.onPlaylistLoaded(localPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// Kept apart from ERROR_LOADING so that receivers of PLAYLIST_NOT_LOADED can tell
				// a missing file from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return localPlaylist;
	}
	/**
	 * Any failure leaves the status at ERROR_SAVING and sends BROADCAST_ERROR with the filename;
	 * success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			// Bad params; don't even attempt to save.
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The save goes through a loader wrapping the playlist and stored in the loader field,
			// so a CANCEL during the save can reach it; onDestroy leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The current status field becomes EXTRA_STATUS, so callers set the failure status before
	 * calling; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * IntentService calls this on its worker thread for one queued intent at a time, so loads,
	 * expands and saves never overlap within the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					// Something's hinky with the filename; don't even try to load the playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					Playlist localPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel counts if the flag is set or if either worker object reports it;
					// the expander checked here may be left over from an earlier expand in this
					// instance.
					if (cancelled ||
						(loader != null && loader.isCancelled())			||
						(expander != null && expander.isCancelled())) {
						// If cancelled at this point, ignore it:  just broadcast a cancelled message.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else {
						if (localPlaylist != null) {
							if (localPlaylist != null) {
								Intent statusIntent = new Intent();
								statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only this path replaces currentPlaylist on a load; a stale,
								// missing or unreadable file leaves the previous one in place.
								currentPlaylist = localPlaylist;
								statusIntent.putExtra(EXTRA_FILENAME, filename);
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
								broadcastManager.sendBroadcast(statusIntent);
							}

						} else {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Gives receivers the reason loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							statusIntent.putExtra(EXTRA_STATUS, status.name());
							statusIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(statusIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Without a current playlist, the outer else reports ERROR_EXPANDING with neither
				// filename nor id.
				Playlist localPlaylist = currentPlaylist;

				if (localPlaylist != null) {
					String playlistId = localPlaylist.id;
					// All four ids must name string-array resources, because each one is passed to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save; a null filename with the flag set
					// still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						// If cancelled at this point, ignore it:  just broadcast a cancelled message.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, localPlaylist.id);
						return;
					} else if (localPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);

								// The expanded playlist inherits the folder and the expand,
								// shuffle and repeat modes of the current one.
								expander.folder = localPlaylist.folder;
								expander.expandMode = localPlaylist.expandMode;
								expander.shuffleMode = localPlaylist.shuffleMode;
								expander.repeatMode = localPlaylist.repeatMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// If cancelled at this point, just stop:  don't save the playlist file.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before currentPlaylist is replaced and the EXPANDED
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}

						// The save runs in this same call, after the EXPANDED broadcast, and ends
						// with its own SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * reaches the running loader or expander at once instead of waiting behind the current
	 * request; the CANCEL intent still goes to super and later reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * broadcastManager must exist before any intent is handled, because every result path sends
	 * through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a pending or running loader unless the status is SAVING, so a save in progress is
	 * left to finish; a pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

}
