/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome through local broadcasts. LOAD, EXPAND and SAVE reach onHandleIntent. LOAD
 * and SAVE use a Playlist.PlaylistLoader and EXPAND uses a Playlist.PlaylistExpander, and all
 * three read or replace the static currentPlaylist, so EXPAND and SAVE act on whatever was last
 * stored there. Each step records a PlaylistStatus in a field and in shared preferences, and
 * readStatus, isLoading, isExpanding and isSaving read it back from any context. CANCEL is handled
 * in onStartCommand, so it takes effect while another intent is still running.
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

public class Audio485375_PlaylistManager extends IntentService {
   /**
    * Shared by every instance. It is set after a successful load or expansion and through
    * setCurrentPlaylist, and it is read as the source for EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcaster;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread. CANCEL sets it, and it is checked after a load and before an
    * expansion.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Mirrors the value setStatus last wrote to shared preferences. broadcastError and the
    * not-loaded broadcast send its name, so it must be set before they run.
    */
   private volatile PlaylistStatus status;

   public Audio485375_PlaylistManager() {
      super("Audio485375_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent buildLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.renvinor.jaelani.Audio485375.PlaylistManager.action.LOAD", null, context, Audio485375_PlaylistManager.class);
      intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
      // extra gets the 86400000 ms (24 hour) default in onHandleIntent instead.
      intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the loader was neither cancelled nor failed and its data
    * passed the age check. Every other path returns null, with a status that onHandleIntent copies
    * into its broadcast.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         try {
            // The time is taken before load(), so the age includes no time spent in load().
            long now = System.currentTimeMillis();
            // If load() leaves the loader cancelled or failed, null is returned. A failed load
            // sets ERROR_LOADING; a cancelled one leaves the status as it was.
            this.loader.load(this, fileName);
            if(this.loader.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if(!this.loader.isCancelled() && !this.loader.isFailed()) {
               // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
               // is 90000000, which is over the limit, so the result is STALE. A timestamp later
               // than now gives a negative age and is also treated as stale.
               long age = now - this.loader.timestamp;
               // a max age of zero or less disables the staleness check
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               // AudioService learns of the new playlist here, before onHandleIntent stores it in
               // currentPlaylist and broadcasts PLAYLIST_LOADED.
               playlist = this.loader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status so that callers outside this service can query it. With no STATUS
    * entry yet, UNKNOWN is returned.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.renvinor.jaelani.Audio485375.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         // setStatus writes enum names, so valueOf maps the stored string back to the same
         // constant.
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Replaces the shared playlist that the next EXPAND or SAVE will use.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Builds a new loader from the playlist and writes through it. This also replaces the loader
    * field, so onDestroy and CANCEL then see the save's loader.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty file name skips the save and falls through to
      // ERROR_SAVING and an error broadcast.
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached on invalid input or after an IOException. The status is set first so that
      // broadcastError reports ERROR_SAVING.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Keeps the field and the preference in step. commit() writes synchronously, so a readStatus
    * that follows sees the new value at once.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.renvinor.jaelani.Audio485375.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Action and broadcast names start with this prefix; the extra keys use a different prefix and
    * do not.
    */
   public static String getActionPrefix() {
      return "com.renvinor.jaelani.Audio485375.PlaylistManager.";
   }

   /**
    * Sends ERROR with the current status name, plus the file name and playlist id when they are
    * non-null. Callers set the status just before calling it.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * EXPANDING counts as loading here, and isSaving counts it as saving as well, so during an
    * expansion both methods return true.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here because onHandleIntent sends every broadcast through it, and onHandleIntent
      // runs only after onCreate.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING, the loader field holds the save's loader, so it is left alone.
      // Otherwise a running or pending load is marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one queued intent at a time. A CANCEL that reaches here does
    * nothing, because onStartCommand has already acted on it.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.renvinor.jaelani.Audio485375.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so that isLoading reports true while the file is read.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty file name never reaches the loader and is reported as an
            // ERROR_LOADING broadcast.
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            } else {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked before the null result, so a load stopped by CANCEL is
               // reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(playlist == null) {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcaster.sendBroadcast(notLoadedIntent);
               } else if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The shared playlist is replaced before the broadcast is sent, so receivers
                  // that call getCurrentPlaylist see the new one.
                  currentPlaylist = playlist;
                  loadedIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcaster.sendBroadcast(loadedIntent);
                  return;
               }
            }
         } else if("com.renvinor.jaelani.Audio485375.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the shared playlist. Without one, it ends as ERROR_EXPANDING
            // with no id in the error broadcast.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               // The caller must supply all four array ids, because each is passed straight to
               // getStringArray.
               int filesResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.renvinor.jaelani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name passes this check, so a requested save then fails inside
               // savePlaylist with ERROR_SAVING. An empty file name disables the save.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.renvinor.jaelani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // A CANCEL received before this point ends the expansion before any resources are
               // read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else {
                  expanded = null;
                  if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           // The expander takes the source's folder and modes, and expand() adds the
                           // resource arrays' tracks.
                           this.expander.folder = source.folder;
                           this.expander.expandMode = source.expandMode;
                           this.expander.shuffleMode = source.shuffleMode;
                           this.expander.repeatMode = source.repeatMode;
                           expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // The expander's cancelled state takes precedence over its result, so a cancelled
               // expansion never replaces currentPlaylist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcaster.sendBroadcast(expandedIntent);
                  }

                  // Saving runs only after EXPANDED is set and the broadcast is sent. savePlaylist
                  // then moves the status to SAVING and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.renvinor.jaelani.Audio485375.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and reads currentPlaylist, so a SAVE while no
            // playlist is stored ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME");
            this.savePlaylist(currentPlaylist, fileName);
         } else {
            "com.renvinor.jaelani.Audio485375.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   /**
    * Runs on the main thread as each intent is delivered, ahead of the worker queue, so CANCEL can
    * reach a load or expansion already in progress.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.renvinor.jaelani.Audio485375.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the cancellation unless a save is
            // running.
            this.stopSelf();
         }
      }

      // Calling super still queues the intent, CANCEL included, for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
