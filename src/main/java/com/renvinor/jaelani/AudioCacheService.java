/*
 * Keeps an in-memory map of audio download state for one named cache file at a time. It drives
 * download, loader, saver and updater services through Intents and keeps that map, a foreground
 * progress notification and its own local broadcasts in step with the replies those services
 * broadcast. The active map lives in cacheMap, and a static registry keyed by cache filename lets
 * maps outlive a switch or a service instance. currentFilename, loadingFilename and savingFilename
 * track which file is active, loading or saving. pendingDownloads and activeDownloadCount decide
 * when the foreground notification is dropped and a save is triggered. onCreate must run first
 * because it creates the broadcast manager and registers the receivers.
 */
package com.renvinor.jaelani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.renvinor.jaelani.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a bound service, where onBind hands out a ServiceBinder over this instance so
 * clients call the public methods, and a started service, where onStartCommand dispatches on
 * action strings. Every outward event goes through LocalBroadcastManager, so only receivers in
 * this process see it.
 */
public class AudioCacheService
        extends Service
        implements CacheListener {
    /**
     * Created once by getDownloadNotification and then reused. Text and progress set by one
     * progress update therefore stay on the builder until the next update overwrites them.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time the saver last reported SAVED for savingFilename. It is compared with lastChangeTime in
     * isModified.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusListener on every status change and by the loader receiver after a load or
     * merge. For example, a change at 1000 and a save at 1200 count as unmodified, but a later
     * change at 1300 makes the map dirty again.
     */
    private long lastChangeTime;
    /**
     * Number of downloads started by startDownload that have not yet reported a final result. Each
     * DOWNLOADED, CANCELLED or ERROR that belongs to this service lowers it. When it reaches zero
     * the map is saved if dirty and the foreground notification is removed.
     */
    private int activeDownloadCount;
    /**
     * Source locations of downloads in flight. It is null rather than empty when nothing is
     * tracked, because every removal resets an emptied set to null, so each reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /* package protected */ LocalBroadcastManager localBroadcastManager;
    /**
     * Process-wide registry from cache filename to map, created lazily as a ConcurrentHashMap.
     * startSaving registers the map here and then passes only the filename in the saver Intent. A
     * null map passed to putCacheMap removes the entry.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the active map belongs to. It is empty until switchFile runs. It is
     * stamped into download and cancel Intents so replies can be matched back to the cache they
     * were started for.
     */
    private String currentFilename = "";
    /**
     * Name of the file being loaded, or empty when idle. startLoading uses it to drop a repeat
     * request, and the loader receiver uses it to ignore replies for other files.
     */
    private String loadingFilename;
    /**
     * Name of the file being saved, or empty when idle. startSaving skips a second request for the
     * same name, and the saver receiver only acts on replies that match it.
     */
    private String savingFilename;
    /**
     * A load waiting for the running save to finish. Each saver outcome starts it with
     * startLoading and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Optional second listener. It gets each status change after the STATUS_CHANGE broadcast has
     * gone out; null means nothing is forwarded.
     */
    private CacheStatusListener externalListener;
    /**
     * Turns an asynchronous delete result reported by the map into a DELETED broadcast or an ERROR
     * broadcast with a formatted message. switchCache and the merge path attach it again to every
     * map that becomes active.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String from, String to, boolean success) {
            if(success) {
                broadcastDeleted(from, to);
            } else {
                broadcastFailure(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /* package protected */ AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Marks the map dirty through lastChangeTime so the next saveIfModified writes it. It then
     * reports the item's location and the status enum name in a STATUS_CHANGE broadcast.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.renvinor.jaelani.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvinor.jaelani.extra.STATUS", status.name());
            intent.putExtra("com.renvinor.jaelani.extra.FILE", from);

            localBroadcastManager.sendBroadcast(intent);

            if(externalListener != null) {
                externalListener.onStatusChanged(from, status);
            }
        }
    };


    /**
     * Returns true when the location is already pending, already cached with its file on disk, or
     * a download was just started. It returns false when the service has no map (after onDestroy),
     * the location is null or empty, or there is no connection. For example, a cached item whose
     * file still exists only gets its status set to READY and an ALREADY_IN_CACHE broadcast; no
     * download starts.
     */
    public final boolean startDownload(String location, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {

        String from = location;

        // Checked first so a second request for a download in flight does not raise
        // activeDownloadCount twice or queue a second transfer.
        if(isPending(location)) {
            return true;
        }

        if(cacheMap != null) {

            if(from != null && !from.isEmpty()) {

                // overwriteExisting only skips this cache-hit shortcut. A cached entry whose file
                // has vanished from disk falls through and is downloaded again.
                if(!overwriteExisting && cacheMap.isCached(from)) {
                    String filePath = cacheMap.getFilePath(from);

                    File downloadedFile = new File(filePath);

                    if(downloadedFile.exists()) {

                        cacheMap.setStatus(from, CacheState.READY);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renvinor.jaelani.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.renvinor.jaelani.extra.TO_PATH", filePath);

                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        return true;
                    }
                }

                // Checked after the cache-hit path, so items already on disk are reported even
                // while offline.
                if(!ConnectionUtils.isAvailable()) {
                    return false;
                }

                // Setting QUEUED fires statusListener, which marks the map dirty and broadcasts
                // the change before any work is handed off.
                cacheMap.setStatus(from, CacheState.QUEUED);

                File cacheDir = new File(cacheMap.getCacheDirectory());

                // The result of mkdirs is ignored; the directory may already exist.
                cacheDir.mkdirs();

                String generatedFilename = cacheMap.generateFilename(from);

                // The generated name must be stored before getFilePath is called, so
                // destinationPath points at the new file and not at any earlier entry.
                cacheMap.setFilename(from, generatedFilename);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                String destinationPath = cacheMap.getFilePath(from);

                downloaderIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", from);
                downloaderIntent.putExtra("com.renvinor.jaelani.extra.TO_PATH", destinationPath);
                downloaderIntent.putExtra("com.renvinor.jaelani.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY", autoplay);
                // Lets the download receiver tell later whether the reply belongs to the cache
                // that is current then. The user may have switched files by the time the download
                // finishes.
                downloaderIntent.putExtra("com.renvinor.jaelani.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.renvinor.jaelani.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null) {
                    downloaderIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is told not to overwrite for every request, whatever
                // overwriteExisting says.
                boolean overwrite = false;

                downloaderIntent.putExtra("com.renvinor.jaelani.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();

                unacceptableTypes.add("text/html");

                downloaderIntent.putStringArrayListExtra("com.renvinor.jaelani.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The count and the foreground are raised only for a download that starts.
                Notification notification = getDownloadNotification()
                    .setContentText("").build();

                ++activeDownloadCount;

                // Every download uses the same notification id, so repeated calls update one
                // notification instead of stacking new ones.
                startForeground(R.id.audio_download_notification, notification);

                startService(downloaderIntent);

                // Tracked only after the downloader has been started. The DOWNLOADING reply adds
                // the same location again, which the set ignores.
                trackDownload(from);

                return true;
            }

            return false;
        }

        return false;
    }
    /* package protected */ final boolean isPending(String location) {
        return pendingDownloads != null && location != null && pendingDownloads.contains(location);
    }
    /**
     * Creates the set on first use, because completion handlers reset an emptied set to null.
     */
    private void trackDownload(String location) {

        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(location);
    }
    /* package protected */ final void startLoading(String filename) {

        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.renvinor.jaelani.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            if(filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }
    /**
     * Saves the active map under the given name; the name need not be currentFilename.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Stores the flag notfound_<filename> in this service's private preferences, which
     * loadAndMerge checks before it starts a merge load. apply writes asynchronously, so a read
     * made at once in the same process still sees the value.
     */
    private static void markNotFound(Context context, String filename) {

        if(filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if(prefs != null) {

                final String notFoundPrefKey = "notfound_" + filename;

                SharedPreferences.Editor prefsEditor = prefs.edit();

                if(prefsEditor != null) {
                    prefsEditor.putBoolean(notFoundPrefKey, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * ERROR broadcast that carries both a message and the item it concerns.
     */
    final void broadcastFailure(String filename, String message) {

        Intent intent = new Intent();
        intent.setAction("com.renvinor.jaelani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvinor.jaelani.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renvinor.jaelani.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * ERROR broadcast with no message and an empty FILE extra, for failures not tied to one item.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.renvinor.jaelani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvinor.jaelani.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both a cancelled save and a cancelled load; the extra carries the cache filename,
     * not an item location.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.renvinor.jaelani.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvinor.jaelani.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a plain load of the current file and after a merge load.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.renvinor.jaelani.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvinor.jaelani.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    /* package protected */ final void broadcastDownloaded(String location, String destination) {

        Intent intent = new Intent();
        intent.setAction("com.renvinor.jaelani.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvinor.jaelani.extra.FROM_URI", location);
        intent.putExtra("com.renvinor.jaelani.extra.TO_PATH", destination);

        localBroadcastManager.sendBroadcast(intent);
    }
    /* package protected */ final void broadcastDeleted(String location, String destination) {

        Intent intent = new Intent();
        intent.setAction("com.renvinor.jaelani.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvinor.jaelani.extra.FROM_URI", location);
        intent.putExtra("com.renvinor.jaelani.extra.TO_PATH", destination);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves under currentFilename, so nothing is written before switchFile has named a file;
     * startSaving ignores the empty name.
     */
    private void saveIfModified() {

        if(isModified()) {
            System.currentTimeMillis();

            startSaving(currentFilename, cacheMap);
        }
    }
    /**
     * Skipped when the name is empty, the map is null, or that name is already being saved.
     * Starting a save for another name replaces savingFilename, after which the saver receiver
     * ignores replies for the earlier name. The map is registered before the Intent goes out,
     * because the Intent carries only the filename.
     */
    private void startSaving(String filename, AudioCacheMap cache) {

        if(filename != null && filename.length() > 0) {

            if(cache != null) {

                if(filename.equals(savingFilename)) {
                    // already busy saving this cache map
                } else {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    putCacheMap(filename, cache);

                    intent.putExtra("com.renvinor.jaelani.extra.FILENAME", filename);

                    savingFilename = filename;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }
    /**
     * Built lazily on the audio_cache channel, which onCreate creates on Android O and later. It
     * is ongoing and alerts once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getDownloadNotification() {

        if(downloadNotificationBuilder == null) {

            downloadNotificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }

        return downloadNotificationBuilder;
    }

    /**
     * Like the other setters here, does nothing after onDestroy has cleared cacheMap.
     */
    public final void setCachedFlag(String location, boolean cached) {
        if(cacheMap != null) {
            cacheMap.setCached(location, cached);
        }
    }

    public final void setStatus(String location, CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(location, status);
        }
    }

    public final void setProgress(String location, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(location, progress);
        }
    }

    /**
     * Returns false when there is no map, the location is empty, the device is offline, or the
     * item is not cached. It returns true for any cached item: when a delete was started, when the
     * file was already gone, and when the stored path is empty (then nothing changes). The actual
     * file removal runs in FileDeleteTask, and its callback updates the map and broadcasts.
     */
    public final boolean deleteItem(String location) {

        if(cacheMap != null && location != null && location.length() > 0) {

            if(ConnectionUtils.isAvailable()) {

                String from = location;

                boolean cached = cacheMap.isCached(from);

                if(cached) {

                    String filePath = cacheMap.getFilePath(from);

                    if(filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);

                        if(file.exists()) {

                            // The callback runs after deleteItem has returned. On success it
                            // clears the cached flag, resets the status to READY and broadcasts
                            // DELETED. On failure it only broadcasts an error and the item stays
                            // cached.
                            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onFileDeleted(boolean success) {
                                    if(success) {
                                        cacheMap.setCached(from, false);
                                        cacheMap.setStatus(from, CacheState.READY);
                                        broadcastDeleted(from, filePath);
                                    } else {
                                        broadcastFailure(from, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });

                            deleter.execute(filePath);

                            return true;
                        } else {
                            // The file is already missing, so the flags are corrected at once; no
                            // DELETED broadcast is sent in this case.
                            cacheMap.setCached(from, false);
                            cacheMap.setStatus(from, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shortcut that does not overwrite or autoplay.
     */
    public final boolean download(String location) {
        return startDownload(location, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; any other status is left alone. The
     * downloader reports the result as a CANCELLED broadcast, and the download receiver then
     * updates the status and releases the download count.
     */
    public final void cancelDownload(String location) {

        if(cacheMap != null) {

            if(location != null && location.length() > 0) {

                String from = location;

                CacheState status = cacheMap.getStatus(from);

                if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {

                    Intent intent = new Intent("com.renvinor.jaelani.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.renvinor.jaelani.extra.FROM_URI", from);
                    intent.putExtra("com.renvinor.jaelani.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.renvinor.jaelani.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() instead of null once the service has been destroyed.
     */
    public final CacheItem getItem(String location) {

        if(cacheMap != null) {
            return cacheMap.getItem(location);
        }

        return CacheItem.empty();
    }

    public final boolean isCached(String location) {

        if(cacheMap != null) {
            return cacheMap.isCached(location);
        }

        return false;
    }

    /**
     * True for any entry the map holds, cached or not; isCached checks the cached flag.
     */
    public final boolean isKnown(String location) {

        if(cacheMap != null) {
            return cacheMap.contains(location);
        }

        return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getFilePath(String location) {

        if(cacheMap != null) {
            return cacheMap.getFilePath(location);
        }

        return "";
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if(filename != null && filename.length() > 0) {

            if(cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * The registry is created on first put; passing a null map removes the name instead.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {

        if(filename != null && filename.length() > 0) {

            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null) {

                if(cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes active, is registered, and
     * a load from disk begins; the loaded data comes back later through the loader receiver. If a
     * map is registered, it takes over both listeners and becomes active. With merge set and a
     * different object active, merge is called on the registered map with the active map as its
     * argument first.
     */
    private void switchCache(String filename, boolean merge) {

        AudioCacheMap audioCacheMap = getCacheMap(filename);

        if(audioCacheMap == null) {

            cacheMap = new AudioCacheMap(deleteListener);

            // A map made here would otherwise report no status changes; only onCreate attaches the
            // listener to the field-initialised map.
            cacheMap.statusListener = statusListener;

            putCacheMap(filename, cacheMap);

            startLoading(filename);

        } else {
            audioCacheMap.deleteListener = deleteListener;

            audioCacheMap.statusListener = statusListener;

            if(merge && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }

            cacheMap = audioCacheMap;
        }

        // Updated only after the map swap, so a load started above was sent while the old name was
        // still current.
        currentFilename = filename;
    }

    /**
     * Switching to the name already current does nothing. With a current file, its map is
     * registered and saved, then the new file's map is picked up without merging. With no current
     * file yet, the new file's map is merged with the active one, so entries gathered before any
     * file was chosen carry over. After onDestroy the map is null and the switch goes straight to
     * switchCache.
     */
    public final void switchFile(String filename) {

        if(filename.length() > 0) {

            if(cacheMap != null) {

                if(filename.equals(currentFilename)) {
                    return;
                }

                if(currentFilename != null && currentFilename.length() > 0) {

                    // Registered under the old name so the map survives the swap and is found
                    // again if the user switches back.
                    putCacheMap(currentFilename, cacheMap);

                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * Loads the given cache file so that the active cache map gets merged into it. The loaded file
     * is deleted afterwards and marked as not found, so it is not loaded again.
     */
    public final void loadAndMerge(String filename) {

        if(filename.length() > 0) {

            boolean canLoad = true;

            if(filename == null || filename.length() <= 0) {
                canLoad = false;
            } else {
                // A file flagged as not found by an earlier merge or a FILE_NOT_FOUND reply is
                // never requested again.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if(prefs != null) {
                    final String notFoundPrefKey = "notfound_" + filename;

                    boolean notFound = prefs.getBoolean(notFoundPrefKey, false);

                    if(notFound) {
                        canLoad = false;
                    }
                }
            }

            if(canLoad) {

                // The current file is skipped; its data is already the active map.
                if(!filename.equals(currentFilename)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.renvinor.jaelani.extra.FILENAME", filename);
                    // The loader receiver reads this flag from the reply and takes the merge path
                    // instead of the plain load path.
                    intent.putExtra("com.renvinor.jaelani.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Handles the five downloader broadcasts. A reply counts as for the current cache when its
     * stamped cache filename equals currentFilename. Replies stamped for another cache are still
     * applied to the active map if that map holds the location.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean forCurrentCache;

            String filename = intent.getStringExtra("com.renvinor.jaelani.extra.AUDIO_CACHE_FILENAME");

            // For example, a download started while currentFilename was a, and finished after
            // switching to b, gives false here.
            forCurrentCache = filename != null && filename.equals(currentFilename);

            if("com.renvinor.jaelani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.renvinor.jaelani.extra.FROM_URI");

                // Replies with no location, or for another cache and a location the active map
                // does not hold, are ignored.
                if(from == null || from.length() <= 0 || (!forCurrentCache && !cacheMap.contains(from))) {

                } else {
                    String destination = intent.getStringExtra("com.renvinor.jaelani.extra.TO_PATH");

                    cacheMap.setStatus(from, CacheState.DOWNLOADING);

                    // Also covers a download started elsewhere that this service did not track in
                    // startDownload.
                    trackDownload(from);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvinor.jaelani.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", from);
                    broadcastIntent.putExtra("com.renvinor.jaelani.extra.TO_PATH", destination);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if("com.renvinor.jaelani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.renvinor.jaelani.extra.FROM_URI");

                if(from == null || from.length() <= 0) {

                } else if(forCurrentCache || cacheMap.contains(from)) {
                    String destination = intent.getStringExtra("com.renvinor.jaelani.extra.TO_PATH");

                    // The cached flag is set first, so anything reacting to the DOWNLOADED status
                    // change already sees the item as cached.
                    cacheMap.setCached(from, true);

                    cacheMap.setStatus(from, CacheState.DOWNLOADED);

                    // For another file's download the updater's SAVED plays it and says DOWNLOADED.
                    if(forCurrentCache && intent.getBooleanExtra("com.renvinor.jaelani.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.renvinor.jaelani.extra.AUTOPLAY_INTENT");

                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before the location is removed from pendingDownloads below; done
                    // afterwards, isPending would always be false here.
                    boolean deductFromDownloadCount = false;

                    if(forCurrentCache || isPending(from)) {
                        deductFromDownloadCount = true;
                    }

                    if(pendingDownloads != null) {
                        pendingDownloads.remove(from);

                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if(forCurrentCache) {
                        broadcastDownloaded(from, destination);
                    }

                    if(deductFromDownloadCount) {
                        --activeDownloadCount;

                        // Clamped to zero in case more replies arrive than downloads were counted.
                        // Only the last reply saves a dirty map and removes the notification;
                        // stopForeground(true) also clears it.
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                // downloads for another cache file are written to that file by the updater
                if(!forCurrentCache) {
                    // This can run in the same reply as the branch above, when the active map also
                    // holds the location. Every original extra is copied, and the cache filename,
                    // KEY and PATH are then set explicitly for the updater.
                    String destination = intent.getStringExtra("com.renvinor.jaelani.extra.TO_PATH");

                    if(filename != null && filename.length() > 0 && from != null && from.length() > 0 && destination != null && destination.length() > 0) {
                        Intent serviceIntent = new Intent("com.renvinor.jaelani.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if(intent != null) {
                            serviceIntent.putExtras(intent.getExtras());
                        }

                        serviceIntent.putExtra("com.renvinor.jaelani.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.renvinor.jaelani.extra.KEY", from);
                        serviceIntent.putExtra("com.renvinor.jaelani.extra.PATH", destination);

                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }

            // Shows the destination file's bare name and byte progress in the foreground
            // notification. For example, /x/cache/a1.mp3 becomes a1.mp3; a path with no slash of
            // either kind is shown whole.
            if("com.renvinor.jaelani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.renvinor.jaelani.extra.FROM_URI");

                if(from == null || from.length() <= 0 || (!forCurrentCache && !cacheMap.contains(from))) {

                } else {
                    long progress = intent.getLongExtra("com.renvinor.jaelani.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.renvinor.jaelani.extra.TOTAL_BYTES", 0);
                    String destination = intent.getStringExtra("com.renvinor.jaelani.extra.TO_PATH");
                    String filenameFromPath = "";

                    if(destination != null) {
                        filenameFromPath = destination;

                        int slashIndex = filenameFromPath.lastIndexOf('/');

                        // A backslash is tried only when the path has no forward slash.
                        if(slashIndex < 0) {
                            slashIndex = filenameFromPath.lastIndexOf('\\');
                        }

                        if(slashIndex >= 0) {
                            filenameFromPath = filenameFromPath.substring(slashIndex + 1);
                        }
                    }

                    Notification notification = getDownloadNotification()
                            .setContentText(filenameFromPath)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Unlike DOWNLOADED, the location is removed from pendingDownloads only when the reply
            // also lowers the count.
            if("com.renvinor.jaelani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.renvinor.jaelani.extra.FROM_URI");

                if(from == null || from.length() <= 0 || (!forCurrentCache && !cacheMap.contains(from))) {

                } else {
                    cacheMap.setStatus(from, CacheState.CANCELLED);

                    boolean deductFromDownloadCount = false;

                    if(forCurrentCache || isPending(from)) {
                        deductFromDownloadCount = true;
                    }

                    if(deductFromDownloadCount) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.renvinor.jaelani.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.renvinor.jaelani.extra.FROM_URI");

                if(from == null || from.length() <= 0 || (!forCurrentCache && !cacheMap.contains(from))) {

                } else {
                    cacheMap.setStatus(from, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.renvinor.jaelani.extra.ERROR_MESSAGE");

                    // A message from the downloader is forwarded without the FILE extra; with no
                    // message, a generic error is sent with an empty FILE.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renvinor.jaelani.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.renvinor.jaelani.extra.ERROR_MESSAGE", errorMessage);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    boolean deductFromDownloadCount = false;

                    if(forCurrentCache || isPending(from)) {
                        deductFromDownloadCount = true;
                    }

                    if(deductFromDownloadCount) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only acts on replies whose filename matches savingFilename. Each outcome clears
     * savingFilename and starts any deferred load. Only SAVED stamps lastSaveTime, so after a
     * cancelled or failed save the map stays dirty and the next saveIfModified tries again.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.renvinor.jaelani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {

                    // Stamped when the reply arrives, so isModified stays false until a later
                    // status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvinor.jaelani.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renvinor.jaelani.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";

                    // Reset explicitly as well, because startLoading leaves it set when that name
                    // is already loading.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if("com.renvinor.jaelani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if("com.renvinor.jaelani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for plain loads and for merge loads started by loadAndMerge. A plain
     * load only takes effect if its file is still current. A merge load needs a map registered
     * under the loaded name. That map is merged with the active one, becomes active under
     * currentFilename, and its source file is deleted and flagged as not found.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.renvinor.jaelani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                if(filename != null && filename.length() > 0) {

                    if(intent.getBooleanExtra("com.renvinor.jaelani.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if(filename != null && filename.length() > 0) {

                            // A merge reply for the current file, or one with no map registered
                            // under its name, changes nothing and sends no LOADED broadcast.
                            if(!filename.equals(currentFilename)) {
                                AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);

                                if(audioCacheMap != null) {

                                    if(audioCacheMap != null) {
                                        audioCacheMap.deleteListener = deleteListener;

                                        audioCacheMap.statusListener = statusListener;

                                        if(audioCacheMap != cacheMap && cacheMap != null) {
                                            audioCacheMap.merge(cacheMap);
                                        }

                                        cacheMap = audioCacheMap;

                                        // Registered under the current name so a later save of the
                                        // current file writes the merged result.
                                        putCacheMap(currentFilename, cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(filename);

                                    String filePath = file.getAbsolutePath();

                                    if(file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onFileDeleted(boolean success) {
                                            }
                                        });

                                        task.execute(filePath);
                                    }

                                    // Flagged whether or not the file existed and before the
                                    // asynchronous delete reports back, so loadAndMerge will not
                                    // request this file again.
                                    markNotFound(AudioCacheService.this, filename);

                                    if(filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }

                                    merged = true;
                                }
                            }
                        }

                        if(merged) {

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                        }
                    } else {

                        // A load that finishes after switchFile has moved to another file is
                        // ignored here.
                        if(filename.equals(currentFilename)) {

                            // If the registry now holds a different map under this name than the
                            // active one, the active map, which may have gathered changes while
                            // loading, is merged into it before it becomes active.
                            switchCache(filename, true);

                            if(filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            if("com.renvinor.jaelani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                if(filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if("com.renvinor.jaelani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                // A missing merge source is only flagged, so loadAndMerge will not retry it; no
                // error is broadcast.
                if(intent.getBooleanExtra("com.renvinor.jaelani.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if(filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

            if("com.renvinor.jaelani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                // Errors in merge loads are ignored and not flagged, so a later loadAndMerge may
                // try the file again.
                if(intent.getBooleanExtra("com.renvinor.jaelani.extra.MERGE_AND_DELETE", false)) {
                } else {

                    if(filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads finished for a cache file other than the current one.
     * SAVED may fire the autoplay intent and always broadcasts DOWNLOADED. It and CANCELLED and
     * ERROR release tracking and the count only for locations still pending; CANCELLED and ERROR
     * broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.renvinor.jaelani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renvinor.jaelani.extra.KEY");

                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renvinor.jaelani.extra.PATH");

                    if(intent.getBooleanExtra("com.renvinor.jaelani.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.renvinor.jaelani.extra.AUTOPLAY_INTENT");

                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if(isPending(key)) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast here, and not in the download receiver, because the download
                        // receiver sends DOWNLOADED only for the current cache.
                        broadcastDownloaded(key, path);

                        --activeDownloadCount;

                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if("com.renvinor.jaelani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renvinor.jaelani.extra.KEY");

                if(key != null && key.length() > 0) {

                    if(isPending(key)) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.renvinor.jaelani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renvinor.jaelani.extra.KEY");

                if(key != null && key.length() > 0) {

                    if(isPending(key)) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each onBind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first; every broadcast helper and receiver registration below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialised before any startDownload or deleteItem call checks the connection.
        ConnectionUtils.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; older versions use the channel
        // id given to the builder and ignore it there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                "audio_cache"
                , getString(R.string.audio_manager_notification_channel)
                , NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced with a real map so status changes have somewhere to go.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(deleteListener);
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if(downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.renvinor.jaelani.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renvinor.jaelani.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renvinor.jaelani.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renvinor.jaelani.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvinor.jaelani.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.renvinor.jaelani.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.renvinor.jaelani.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renvinor.jaelani.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Reset alongside registration so no stale name blocks the first save; the same
                // happens for loadingFilename below.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.renvinor.jaelani.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.renvinor.jaelani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.renvinor.jaelani.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvinor.jaelani.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.renvinor.jaelani.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.renvinor.jaelani.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.renvinor.jaelani.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no reply arrives while the map is being torn down.
     * saveIfModified must run before cacheMap is cleared, because startSaving reads the map passed
     * in. The listeners are detached because the map may stay in the static registry after this
     * instance is gone.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if(saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFilename = "";
        }

        if(loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFilename = "";
        }

        if(updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfModified();

        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // From here on the public setters do nothing, startDownload returns false and getItem
        // returns an empty item.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind rather than onBind when clients bind again.
        return true;
    }

    /**
     * The START and SET_ITEM actions do nothing beyond starting the service. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when the filename extra is missing or empty.
     * START_NOT_STICKY means the system does not restart the service after killing it unless a new
     * start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if(action.equals("com.renvinor.jaelani.AudioCache.action.START")) {
        } else {

            if(action.equals("com.renvinor.jaelani.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                if(filename == null || filename.length() == 0) {
                    if(currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                boolean onlyIfModified = intent.getBooleanExtra("com.renvinor.jaelani.extra.ONLY_IF_CHANGED", false);

                // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
                // lastChangeTime is later than lastSaveTime. saveCache still ignores an empty
                // filename.
                if(!onlyIfModified || isModified()) {
                    saveCache(filename);
                }
            } else if(action.equals("com.renvinor.jaelani.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.renvinor.jaelani.extra.FILENAME");

                if(filename == null || filename.length() == 0) {
                    if(currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                startLoading(filename);
            } else if(action.equals("com.renvinor.jaelani.AudioCache.action.SET_ITEM")) {
            } else  if(action.equals("com.renvinor.jaelani.AudioCache.action.DOWNLOAD")) {
                String location = intent.getStringExtra("com.renvinor.jaelani.extra.FROM_URI");

                boolean overwriteExisting = intent.getBooleanExtra("com.renvinor.jaelani.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.renvinor.jaelani.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.renvinor.jaelani.extra.AUTOPLAY_INTENT");

                // overwriteExisting here only bypasses the cache-hit shortcut in startDownload.
                startDownload(location, overwriteExisting, autoplay, autoplayIntent);
            } else if(action.equals("com.renvinor.jaelani.AudioCache.action.DELETE")) {
                String location = intent.getStringExtra("com.renvinor.jaelani.extra.FROM_URI");

                // The boolean result is dropped; outcomes reach callers only through broadcasts.
                deleteItem(location);
            }
        }

        return START_NOT_STICKY;
    }
}
