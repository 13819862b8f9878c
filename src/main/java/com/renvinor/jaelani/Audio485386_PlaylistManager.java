/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a status name in private
 * shared preferences. A LOAD reads a file through a Playlist.PlaylistLoader, rejects it if it is
 * older than the allowed age, and publishes it as the static current playlist. An EXPAND builds a
 * new playlist from four string-array resources using the current playlist's settings and can then
 * save it, while a SAVE writes the current playlist. Cancel requests arrive through onStartCommand
 * on the main thread and reach the worker through volatile fields holding the active loader, the
 * active expander and a cancelled flag.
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

public class Audio485386_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every result goes out through it, so only receivers registered with
     * LocalBroadcastManager in this process hear them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once a CANCEL request sets this, it stays true for the life of this service instance, so it
     * also affects any later LOAD or EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read this field rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit LOAD intent for this service; without the zero extra, onHandleIntent
     * would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485386.PlaylistManager.action.LOAD", null, context,
                                   Audio485386_PlaylistManager.class);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero disables the staleness check.
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name, so only setStatus should write this key.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.renvinor.jaelani.Audio485386.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Updates both the field and the stored value; commit writes synchronously, so getStatus
     * called from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) 
    {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.renvinor.jaelani.Audio485386.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor spEditor = sharedPrefs.edit();

            if (spEditor != null) {
                spEditor.putString("STATUS", newStatus.name());
                spEditor.commit();
            }
        }
    }

    /**
     * Common prefix of the action and broadcast strings used by this class.
     */
    public static String getActionPrefix() 
    {
        return "com.renvinor.jaelani.Audio485386.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) 
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) 
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isLoading, this also counts EXPANDING, so during an expand both isLoading and isSaving
     * return true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) 
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }

    public Audio485386_PlaylistManager() 
    {
        // The name given to super is used for the worker thread that runs onHandleIntent.
        super("Audio485386_PlaylistManager");
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each request arrives, so a CANCEL takes effect immediately
     * instead of waiting behind the request being handled; the intent is still queued by super,
     * and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.renvinor.jaelani.Audio485386.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() with no start id stops the service even if other requests are still
                // queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() 
    {
        // A loader being used for a save is left untouched here, while a pending or running load
        // and any pending or running expansion are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.renvinor.jaelani.Audio485386.PlaylistManager.action.LOAD".equals(action)) {
                // Handle action.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME");
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // intents from createLoadIntent always carry zero.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000L;
                maxAgeMilliSecs = intent.getLongExtra("com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // If load was canceled, just quit.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Checked before the result because a cancelled load also returns null and
                        // would otherwise be reported as PLAYLIST_NOT_LOADED; playlistExpander may
                        // still hold the expander from an earlier EXPAND, so its cancelled state
                        // counts as well.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (null != playlist) {
                            // Broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist; the status stays FRESH as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }  else {
                        // Send unable to load intent.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }  
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renvinor.jaelani.Audio485386.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand currently loaded playlist.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id that does not, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A save is chained only when the extra is true and the filename is not the
                    // empty string; a null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.renvinor.jaelani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding)) {
                        saveAfterExpanding = true;
                    }

                    // The flag may come from a CANCEL handled earlier by this instance, in which
                    // case no expansion is attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so that a CANCEL or onDestroy
                            // arriving mid-expansion can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                             playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the folder and the expand, shuffle
                                // and repeat modes of the playlist it came from.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.expandMode = playlist.expandMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                                                           descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If expand was canceled, just quit.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancelled expander is reported as CANCELLED_EXPANDING even if build()
                        // returned a playlist, because this test comes first.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            // Broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; savePlaylist moves the status on
                            // to SAVING and then SAVED or ERROR_SAVING, so the final stored status
                            // reflects the save.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renvinor.jaelani.Audio485386.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save currently loaded playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME"));
            } else if ("com.renvinor.jaelani.Audio485386.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is within the age limit; otherwise it
     * returns null with status ERROR_LOADING, STALE or NOT_FOUND, or still LOADING after a cancel,
     * which the caller then reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long nowMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If load failed, say so; if it was canceled, just quit.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return null;
                }

                // Check playlist age.
                long playlistAgeMilliSecs = nowMilliSecs - playlistLoader.timestamp;

                // A limit of zero or less skips the check; with the one-day limit of 86,400,000
                // ms, a timestamp 90,000,000 ms before now gives an age over the limit and STALE,
                // and a timestamp in the future gives a negative age, which is also STALE.
                if (maxAgeMilliSecs > 0L &&
                    (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent publishes it as
                // currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful write broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced by a loader wrapping the playlist; because the status is
            // SAVING, onDestroy will not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the status current at call time, so every caller sets the status
     * first; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) 
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
