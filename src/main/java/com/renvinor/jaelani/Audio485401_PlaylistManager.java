package com.renvinor.jaelani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Manages the loading and saving of playlist. The IntentService responds to {@link #buildLoadIntent(Context, String)},
 * to {@link #ACTION_EXPAND}, to {@link #ACTION_SAVE}, and to {@link #ACTION_CANCEL} intents.
 *
 */
public class Audio485401_PlaylistManager extends IntentService {
    /**
     * A string prepended to all the playlist manager-related constants to ensure uniqueness.
     *
     * @return the string prefix.
     */
    public static String getPrefix() {
        // The trailing dot separates the suffixes appended below. The status preferences file is
        // named from this prefix with the dot removed, so changing it hides any status persisted
        // under the old name.
        return "com.renvinor.jaelani.Audio485401.PlaylistManager.";
    }

    /** An action in an {@link Intent} whose handler loads a playlist file into memory. The loaded
     * playlist can subsequently be retrieved by {@link #getCurrentPlaylist()};
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /** A String extra provided with {@link Intent}s supplying the name of the file expected to
     * contain playlist data.
     */
    public static final String EXTRA_FILENAME = "com.renvinor.jaelani.PlaylistManager.extra.FILENAME";
    /**
     * A long extra provided with {@link Intent}s supplying the maximum age for a playlist to be
     * part of the current app configuration and not considered stale. If a non-positive value is
     * provided, the playlist is assumed to be always current.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** A broadcast action informing listeners that the expansion completed successfully; the id of
     * the expanded playlist is provided in {@link #EXTRA_PLAYLIST_ID}, and the expanded playlist can
     * be retrieved by {@link #getCurrentPlaylist()}.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** An action in an {@link Intent} whose handler expands a previously-loaded playlist. The
     * playlist that is expanded can be retrieved by {@link #getCurrentPlaylist()}. Extras for
     * expansion must be provided in the intent.
     */
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /** An integer extra provided to expander {@link Intent}s supplying the id of the array resource
     * containing the audio filenames for expansion. */
    public static final String EXTRA_FILES_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.FILES_RES_ID";
    /** An integer extra provided to expander {@link Intent}s supplying the id of the array resource
     * containing the titles corresponding to the elements of the {@link #EXTRA_FILES_RES_ID}. */
    public static final String EXTRA_TITLES_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.TITLES_RES_ID";
    /** An integer extra provided to expander {@link Intent}s supplying the id of the array resource
     * containing the descriptions corresponding to the elements of the {@link #EXTRA_FILES_RES_ID}. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** An integer extra provided to expander {@link Intent}s supplying the id of the array resource
     * containing the track types corresponding to the elements of the {@link #EXTRA_FILES_RES_ID}. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renvinor.jaelani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** A boolean extra provided to expander {@link Intent}s; if true and a non-empty
     * {@link #EXTRA_FILENAME} is given, the expanded playlist is saved to that file. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renvinor.jaelani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** A broadcast action informing listeners that an operation failed or was cancelled. The
     * status, and where known the filename and the playlist id, are provided as extras.
     */
    public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    /** A string extra provided with {@link Intent}s supplying the id of the affected playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A broadcast action informing listeners that the playlist was not loaded. The status and the
     * filename are provided as extras.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** A string extra provided with {@link Intent}s supplying the name of the {@link PlaylistStatus}. */
    public static final String EXTRA_STATUS = "com.renvinor.jaelani.PlaylistManager.extra.STATUS";
    /** An action in an {@link Intent} whose handler saves the current playlist to a file. The
     * playlist to save can be retrieved by {@link #getCurrentPlaylist()}. The name of the file
     * must be provided in {@link #EXTRA_FILENAME}.
     */
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /** A broadcast action informing listeners that a playlist was saved; the name of the file is
     * provided in {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    /** An action in an {@link Intent} which cancels the loading or expansion in progress and stops
     * the service.
     */
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /** A broadcast action informing listeners that the playlist-loading completed successfully, a
     * playlist was found (see {@link #EXTRA_PLAYLIST_ID}), and the loaded playlist can be retrieved
     * by {@link #getCurrentPlaylist()}. */
    public static final String ACTION_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The playlist currently in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * The {@link Playlist.PlaylistLoader} used to load or save a playlist; it can be cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In order to expand a playlist loaded into memory, this is where the
     * {@link Playlist.PlaylistExpander} will be created. It provides the ability to cancel an
     * expansion operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** The broadcast manager used to send playlist-related {@link android.content.Intent}s
     * locally. */
    private LocalBroadcastManager broadcastManager;

    /** The status of the current playlist operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** True if the current intent has been cancelled. */
    private volatile boolean cancelled;

    /**
     * Constructs a new intent service that spawns a worker thread.
     */
    public Audio485401_PlaylistManager() {
        // The name is used for the single worker thread, which handles queued intents one at a
        // time.
        super(Audio485401_PlaylistManager.class.getSimpleName());
    }

    /**
     * Constructs an intent that loads a playlist file asynchronously. No check for stale playlist.
     *
     * @param context a {@link Context} providing access to resources.
     *
     * @param filename the name of the file holding the playlist data.
     *
     * @return the intent.
     */
    static Intent buildLoadIntent(@NonNull final Context context,
                                  @NonNull final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio485401_PlaylistManager.class);
        intent.putExtra(Audio485401_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 makes loadPlaylist treat any playlist as fresh; any value <= 0 has the same effect.
        intent.putExtra(Audio485401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist into memory if the file is found and not stale.
     *
     * @param filename the name of the file holding the playlist data.
     * @param maxAgeMillis the maximum age in milliseconds for the file to be considered fresh;
     *                     non-positive values are taken to mean the file is never stale.
     *
     * @return the playlist or null if not loaded.
     */
    @Nullable
    private Playlist loadPlaylist(@NonNull final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the age. For
                // example, with maxAgeMillis 86,400,000 (one day), a timestamp 7,200,000 ms old is
                // fresh and 90,000,000 ms old is stale. A negative age (timestamp later than
                // now) is stale unless maxAgeMillis <= 0.
                final long epochTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load without an exception sets ERROR_LOADING; a cancelled one leaves
                // the status unchanged, still LOADING as set by the caller. Both return null.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = epochTime - loader.timestamp;
                    if (maxAgeMillis <= 0 ||
                            (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the loaded broadcast, and before the caller checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the status of the loader from memory.
     *
     * @param context a {@link Context} for accessing shared preferences
     *
     * @return the status.
     */
    static PlaylistStatus getStatus(@NonNull final ContextWrapper context) {
        // The status is read from shared preferences, not the service fields. It survives across
        // service instances and keeps the last value written even after the service has stopped.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String statusKey = "STATUS";
            if (sharedPreferences.contains(statusKey)) {
                final String statusString =
                        sharedPreferences.getString(statusKey,
                                PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Renaming a constant therefore breaks reading a status persisted under
                // the old name.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Gets the current playlist, if any.
     *
     * @return the current playlist.
     */
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets whether the playlist manager is expanding a playlist.
     *
     * @param context a {@link Context} for accessing shared preferences
     *
     * @return true if expanding (expander is busy), false if not expanding.
     */
    static boolean isExpanding(@NonNull final ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Gets whether the playlist manager is currently loading or expanding the playlist.
     *
     * @param context a {@link Context} for accessing shared preferences
     *
     * @return true if loading or expanding is in progress, false otherwise.
     */
    static boolean isLoading(@NonNull final ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);
        // A process stopped mid-operation leaves LOADING or EXPANDING persisted until the next
        // setStatus.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    /**
     * Sets the playlist currently in memory.
     *
     * @param playlist the playlist to set as current, may be null
     */
    static void setCurrentPlaylist(@Nullable final Playlist playlist) {
        // The worker thread replaces this after each successful load or expansion, overwriting a
        // value set here.
        Audio485401_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets whether the playlist manager is saving or expanding the playlist.
     *
     * @param context a {@link Context} for accessing shared preferences
     *
     * @return true if saving or expanding is in progress, false otherwise.
     */
    static boolean isSavingOrExpanding(@NonNull final ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    /**
     * Called when the service is being created. Creates a broadcastManager to be used to send
     * {@link android.content.Intent}s locally.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the intent service is being destroyed. Cancels the loader (unless saving) and
     * the expander and calls {@code super.onDestroy} to complete the teardown of the service.
     */
    @Override
    public void onDestroy() {
        // A save runs through the loader field too, so the loader is left alone while SAVING.
        // Otherwise destroying the service would mark an in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save intents on the worker thread and broadcasts the result
     * locally. Cancellation is handled in {@link #onStartCommand(Intent, int, int)}.
     *
     * @param intent the intent to handle.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a playlist older than one day (86,400,000 ms) is
                // stale. buildLoadIntent sends 0 to disable the check.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));

                String playlistId = null;

                // A null or empty filename ends in ERROR_LOADING without touching the loader. A
                // null filename is left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // cancelled is only ever set to true, so once a cancel arrives every later
                    // load in this instance reports cancellation. The expander field keeps its
                    // value from an earlier expansion, so its cancelled state also counts here.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // playlistId is always null on this path, so the error carries only the
                        // filename.
                        broadcastError(filename, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final String id;

                if (currentPlaylist != null) {
                    // The id is captured now because currentPlaylist is replaced after a
                    // successful expansion, and the error broadcasts below need the original id.
                    id = currentPlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist still runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                           false);
                    final Resources resources;
                    // A cancel that arrives before expansion starts skips building a new expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null &&
                            (resources = getResources()) != null) {
                        // Only the id and title go to the constructor. The other metadata is
                        // copied onto the expander before expand runs.
                        expander =
                                new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            final String[] fileNames =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // Copy the meta data that is used in expansion but not determined
                            // by the expander
                            expander.folder = currentPlaylist.folder;
                            expander.expandMode = currentPlaylist.expandMode;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;

                            // Create a new playlist by merging (aka "expanding") the loaded
                            // playlist with the data in the string arrays
                            playlist = expander.expand(fileNames,
                                                       titles,
                                                       descriptions,
                                                       trackTypes).build();
                        }
                    }

                    // Cancellation is checked before success, so a playlist built while the
                    // expander was being cancelled is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                                playlist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // The save runs after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the checks in savePlaylist, so onDestroy leaves the loader
                // alone from the start. A null currentPlaylist or an empty filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Saves the provided playlist to the given file. Sets the {@link #status} to the appropriate
     * values depending on the success of saving the playlist. Broadcasts {@link
     * #ACTION_PLAYLIST_SAVED} to indicate success and {@link #ACTION_ERROR} to indicate error.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file to record the playlist into.
     */
    private void savePlaylist(@Nullable Playlist playlist,
                                       @Nullable final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a load, so a later cancel or onDestroy acts on
            // the save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only if save returned without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called each time the service is started. A cancellation intent cancels the loader and the
     * expander and stops the service. Delegates to the parent's {@code onStartCommand}.
     *
     * @param intent the intent starting the service.
     */
    @Override
    public int onStartCommand(@Nullable final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread while onHandleIntent may still be busy on
                // the worker thread, so cancellation has to happen here. A cancel handled in
                // onHandleIntent would only be seen after the current intent finished. This is why
                // cancelled, loader, expander and status are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends this service instance, and intents still queued for the worker
                // thread are not delivered. The onDestroy cancellation then also runs.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and is queued. onHandleIntent ignores it, so
        // the only effects are the ones above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the status to the provided value and persists it in shared preferences so that
     * {@link #getStatus(ContextWrapper)} can read it without access to the member variables.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
                                     Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                final String statusKey = "STATUS";
                editor.putString(statusKey, status.name());
                // commit writes synchronously. setStatus is only called on the worker thread, so
                // blocking here does not stall the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Builds an {@link Intent} with the error action, the current status and the filename or id
     * of the affected playlist, then broadcasts it locally for reception within the app.
     *
     * @param filename the name of the affected file.
     * @param id the id of the affected playlist.
     */
    private void broadcastError(@Nullable final String filename, final String id) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction(ACTION_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the final status before broadcasting.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(playlistIntent);
    }
}
