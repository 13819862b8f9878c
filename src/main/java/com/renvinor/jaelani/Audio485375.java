/*
 * Shows a track list with player controls and drives playback by sending intents to a bound
 * AudioService; the service's broadcasts come back through AudioServiceReceiver, and
 * updatePlayerUi redraws the controls. The playlist is either built at once from array resources
 * or, when expandable, loaded or expanded by the Audio485375_PlaylistManager service, whose result
 * broadcasts PlaylistManagerReceiver adopts and passes to the service. onStart binds and registers
 * receivers, and onStop undoes both. A per-track context menu leads to a track info dialog,
 * sharing, and setting a ringtone through permission steps carried in pendingPermissionRequest and
 * pendingTrackIndex.
 */
package com.renvinor.jaelani;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its adapter's track-select
 * and context-menu listener; refreshPlaylistView passes this instance to the PlaylistAdapter for
 * all three roles. Lifecycle callbacks, dialog callbacks and local broadcasts all read and write
 * the playlist and audioService fields below, and PlaylistCacheTask.doInBackground also reads them
 * from a background thread.
 */
public class Audio485375 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent
     * activity can be reached, passing "material".
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int secondaryColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a real title is already shown, and it
     * survives recreation under "StatusText".
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it as it is and clears serviceBound instead.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Service reference set by cacheServiceConnection. When it is null, most cache actions in
     * onContextItemSelected fall back to startService intents to AudioCacheService, but cancelling
     * a download (group 13) and resetting progress of a non-current track (group 18) need it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Root view of the track info dialog (id 2), inflated once in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads the position of its scroll view.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. showTrackInfoDialog or the metadata
     * listener in onPrepareDialog writes them, onPrepareDialog reads them, and they round-trip
     * through the saved instance state so the dialog can reappear unchanged after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3); non-null means a
     * fetch is pending. It is saved as "GettingTrackInfo", and onCreate treats a restored value as
     * a reason to load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch for dialog 3, one of DownloadHelper, AssetMetadataTask or
     * HttpTrackInfoTask. It is cancelled with interruption in onDestroy and when the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null. isNewUrl compares against it, so
     * that stream is shown with empty metadata instead of being queried again; it is kept across
     * recreation.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager service rather than built directly; it decides the load path in onCreate and the
     * save and reload steps in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service
     * consumes it, starting track 0 if the service is idle, and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item while it is present in the options menu, else null;
     * startRefreshSpinner and stopRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable on the
     * paths in onCreate.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track info dialog should be on screen; its OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppColors.getAppName when share text needs the app name as a fallback.
     */
    int accentColor = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of the ringtone flow in progress, -1
     * when none. Together with pendingTrackIndex it carries the request through the confirm
     * dialog, the system write settings screen and the permission callback, and each outcome the
     * code handles resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one rather
     * than queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons and the title and time texts.
     * applyToolbarTheme replaces this initial value when it is given a colour or when the theme
     * has a toolbar theme attribute.
     */
    private int primaryColor = -1 ^ (1 << 29);
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarTheme sets
     * it to primaryColor or to the toolbar theme's secondary colour.
     */
    private int toolbarColor = -1 ^ (1 << 29);
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindPending marks a bindService call already made, so onStart does not bind twice; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These menu switches start true and are not reassigned in this class; they gate which context
     * menu entries onContextMenuCreate adds and which onContextItemSelected acts on, and
     * shareActionEnabled keeps the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the blinking time label while playback is paused; flipped on each blink
     * tick that finds the view.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; used to run dialog
     * changes from fetch callbacks and to defer dialog removal.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured near the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * priority over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Handles the AudioService binding. On connect it reconciles this activity's playlist with the
     * service's: an equal playlist is adopted from the service, an empty or missing one is
     * replaced by ours, and the reconciliation leaves a different non-empty one alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. Its referenced service may be null, so
            // every later use of audioService checks for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it works with the playlist
            // instance the activity holds at this moment.
            updatePlayerUi();
            // Reconnecting to a track of this playlist that is paused starts the time label
            // blinking, as the Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkToggler != null) {
                    blinkToggler.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist takes ours; a non-empty one replaces ours only
                // if isSameAs holds, so current index and state come from the service. Example:
                // the service is paused at track 4 of this playlist, so the activity adopts that
                // instance and the list shows track 4 as current.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment both sides hold the same Playlist object, so later
                        // changes to its current index or state are seen by the activity and the
                        // service alike.
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent takes priority over the default of
                // playing track 0. Both flags are cleared afterwards, so a later rebind does not
                // start playback again. As in refreshAdapter, playback starts only when the service
                // is stopped, or paused on another playlist.
                boolean idle = audioService.isStopped()
                        || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators come from the saved preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding; on connect it keeps the service reference for the
     * cache context menu actions and PlaylistCacheTask, then has the service switch to one cache
     * file and load another.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio485375_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkHelper blinkToggler = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up change nothing, not even the phase.
            // Starting from blinkState false, the first tick hides the label and the next shows it
            // again.
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It re-posts itself only while the
     * service reports playing, so pausing or stopping ends the loop after one more tick;
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        // SeekBar clamps -1 to its minimum, so the bar shows the start of the
                        // track.
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view; after onStop nulls
                        // seekBar, the next tick stops at the null check.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title it adds the present parts of artist, album and
     * year in that order inside parentheses, then the uri when the item is shareable; without a
     * title it uses just the uri. Example: title Song, no artist, album LP, year 1999, shareable
     * with uri u gives Song (LP, 1999) u. The text is always passed through the listening_to
     * format string, also for a null item.
     */
    private String describeTrack(AudioItem item) {
        String detailedDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts is non-empty,
                // so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder accumulator = new StringBuilder();
                    accumulator.append(title).append(" (");
                    if (hasArtist) {
                        accumulator.append(artist);
                        if (hasAlbum) {
                            accumulator.append(", ").append(album);
                        }
                        if (hasYear) {
                            accumulator.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        accumulator.append(album);
                        if (hasYear) {
                            accumulator.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        accumulator.append(year);
                    }
                    accumulator.append(")");
                    title = accumulator.toString();
                }
                StringBuilder builder = new StringBuilder();
                // Non-shareable items never expose their uri in the share text.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        builder.append(title).append(" ");
                    }
                    builder.append(item.uri);
                } else {
                    builder.append(title);
                }
                detailedDescription = builder.toString();
            } else {
                // No title: the uri alone, or an empty string when the uri is missing too.
                StringBuilder builder = new StringBuilder();
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    builder.append(item.uri);
                }
                detailedDescription = builder.toString();
            }
        }
        return getString(R.string.listening_to, detailedDescription);
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound, after the write
     * settings check. Without storage permission it asks for it, through a confirm dialog when the
     * system suggests a rationale, and returns; onRequestPermissionsResult finishes the job using
     * pendingTrackIndex. With permission it sets the sound at once. Codes 1, 2 and 3 match the
     * context menu groups and select ringtone, notification and alarm.
     */
    private void checkWritePermissionThenSet(int permissionRequestCode, final int trackIndex) {
        // Stored before any dialog or request so the asynchronous callbacks can recover which
        // sound type and track were chosen.
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which still holds permissionRequestCode
                                // unless another request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Audio485375.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, abandons the flow so a
                                // stale index cannot be applied later.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                return;
            }
        }
        // Reached only when storage permission is already granted; a code outside 1 to 3 does
        // nothing here but still clears the pending state.
        switch (permissionRequestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter starts an expansion. Callers pass 0 or 86400000,
     * which is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        Intent loadIntent = new Intent("com.renvinor.jaelani.Audio485375.PlaylistManager.action.LOAD",
                null, this, Audio485375_PlaylistManager.class);
        loadIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", "Audio485375_playlist.json");
        loadIntent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows finished track info for a stream. It first clears the pending fetch state, then posts
     * the dialog work to the handler, which removes the progress dialog, fills the trackInfo
     * fields and shows dialog 2. Artist, album and year are always emptied here, so
     * onPrepareDialog hides those rows.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // A null result, or the StreamMetadata.empty() value compared by reference,
                    // means no stream data, and the title is just the item title. Otherwise a
                    // non-empty stream description follows the title after a blank line, and the
                    // status block lists online state, current and unique listeners, peak, maximum
                    // and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getDescription().length() > 0
                                ? (audioItem.title + newLine + newLine + metadata.getDescription())
                                : audioItem.title);
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero online value counts as online.
                        int statusMessageCode = (metadata.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        builder.append(getString(statusMessageCode)).append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = builder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly shown dialog always starts at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode of the global playlist and the audio service playlist
     *
     * @param sm the desired new shuffle mode
     * @param message an optional toast message to be displayed if given
     */
    private void setShuffleMode(final Playlist.ShuffleMode sm, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
            // Switching to shuffle reorders the activity's playlist at once; switching back to
            // sequential only changes the mode and keeps the current order.
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled on its own only when the activity has no
                // playlist or the two are not equivalent, so a playlist equivalent to the one
                // shuffled above is not shuffled a second time.
                if (playlist == null || !audioServicePlaylist.isEquivalentTo(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(sm);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name; getShuffleMode reads it back with valueOf, so the stored
                // string must stay the name of a ShuffleMode constant. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            // Shuffle keeps the current drawable and takes the primary tint; every other mode
            // resets the drawable and uses the inactive toolbar tint.
            switch (sm) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator icon for the given repeat mode.
     *
     * @param rm the current repeat mode to display
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            // Repeat all and repeat one use different icons but the same primary tint; OFF shows
            // the plain repeat icon in the inactive tint.
            switch (rm) {
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the saved
     * preference, then shows the optional message. Unlike setShuffleMode it reaches the service
     * through its setRepeatMode method rather than through the service's playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode rm, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        updateRepeatIndicator(rm);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE and read back by getRepeatMode.
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers branch on which; leaving by back or an outside
     * touch reaches only onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when requested and the service is
     * working on this activity's playlist, so a service busy with another playlist always leaves
     * play visible here. Missing button views are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri other than the last failed one; a null uri never counts as new.
     */
    private boolean isNewUrl(String uri) {
        return ((uri != null) && (!uri.equals(lastBadUrl)));
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the ringtone flow when the app cannot yet write system settings. OK opens the
     * system screen for this package with request code 50; onActivityResult then checks again and,
     * if allowed, moves on to checkWritePermissionThenSet with the stored code and track.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming this app so the
                        // screen opens on its entry.
                        intent.setData(Uri.parse("package:com.renvinor.jaelani"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and then cached; onStop does not clear this field.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Resolves the control colours and tints the player controls. An argument of -1 means use the
     * primary colour of the toolbar theme, if the theme defines one; any other value is used
     * directly. The inactive colour starts equal to primary and becomes the toolbar theme's
     * secondary colour for that primary when a toolbar theme exists. Example: called with a swatch
     * text colour c, play, pause, prev, next and the texts get c, and the indicators get the
     * secondary colour derived from c.
     */
    private void applyToolbarTheme(int alternatePrimaryColor) {
        if (alternatePrimaryColor == -1) {
            int materialThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (materialThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, materialThemeId));
            }
        } else {
            primaryColor = alternatePrimaryColor;
        }
        toolbarColor = primaryColor;
        int materialThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (materialThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, materialThemeId);
            toolbarColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        // Indicator tints set below can be overwritten later by updateShuffleIndicator and
        // updateRepeatIndicator for active modes.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after a chain of checks, each failure ending in a
     * long toast: external storage must be mounted, a playlist must exist, the index must be
     * valid, the item must not be a live stream, and a ringtone needs a device with telephony.
     * Notification and alarm sounds skip the telephony check.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // getSoundTypeName throws for types other than the three RingtoneManager
                        // constants; the callers in this class pass one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony())
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself, the playlist folder and the sound
                        // type; its replies are broadcast to the actions SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renvinor.jaelani.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renvinor.jaelani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renvinor.jaelani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Starts playback of one track. It moves the playlist's current index, reads the item from the
     * adapter, so nothing plays before refreshPlaylistView has set an adapter, and hands the whole
     * playlist to the service before sending the play intent with the index. Nothing is sent while
     * audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (pa != null ? pa.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoResume(false);

                // The intent targets the running service's own class and play action, and
                // startService delivers it whether or not the binding is still up.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached view makes updatePlayerUi treat the title as unset and
                // overwrite it with the service's track title.
                trackTitleView = null;
                // If the binding is gone, a new bind is made with the same intent and the UI
                // update waits for onServiceConnected; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so the saved state keeps the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track array resources through the playlist manager service.
     * An empty expander playlist carrying folder, modes and id is stored as the manager's current
     * playlist first, then the EXPAND intent names the resource arrays and asks for the result to
     * be saved to the JSON file. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485375.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio485375_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio485375/playlist_917071_781143_485375";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        // Both the expanded and the directly built playlist use the class name as their id.
        playlistExpander.playlistId = getClass().getName();
        Audio485375_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485375_track_files);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485375_track_titles);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485375_track_descriptions);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485375_track_types);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME",
                "Audio485375_playlist.json");
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist and runs pending auto-play. The adapter is created on first use
     * and given the new playlist afterwards, and the scroll position saved by saveListState is
     * restored. Auto-play here needs a connected service; otherwise onServiceConnected handles it
     * later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485375));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the getPrefs file that
        // holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // As in onServiceConnected, playback starts only when the service is stopped, or
            // paused on another playlist; a service already playing, or paused on this playlist,
            // is left alone. Either way the request is used up.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either request, so an explicit launch index also cancels the default
            // start of track 0.
            autoPlayOnStart = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renvinor.jaelani.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf never returns null, so the playlist,
     * service and OFF fallbacks below apply only when getPrefs returns null; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            sm = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Called from onPause and before a refresh, so the list position survives both recreation and
     * a playlist rebuild; refreshPlaylistView reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as 0. Player state and
            // current track are stored only when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central check for whether the service is working on this activity's playlist; UI
     * updates, the service broadcast receiver and prev/next routing depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs a user grant; below that the manifest permission
     * is enough, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE, as on
     * devices without a phone radio, returns false. It decides whether ringtone entries appear and
     * whether a ringtone may be set.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh action with a ProgressBar when the menu item exists; otherwise
     * remembers the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean showSpinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            showSpinner = false;
        }
        startProgressWhenReady = showSpinner;
    }

    /**
     * Restores the refresh action and drops any remembered request.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. When the service is working on this playlist
     * it enables the seek bar, fills duration, position and times, may set the title, starts the
     * one-second update loop if playing and shows the matching play or pause button. Otherwise it
     * resets bar and times to zero, shows no_track, stops the blink and redraws the list.
     */
    void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view has been cached, no text is stored
                    // or the stored text is no_track, so a message set by a broadcast, such as an
                    // error, stays visible.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    String timeCurrentString;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeCurrentString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrentString = "0:00";
                    }
                    setTimeCurrent(timeCurrentString);
                    String timeTotalString;
                    int fullTime = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (fullTime != -1) {
                        timeTotalString = TimeFormatter.format(fullTime);
                    } else {
                        timeTotalString = "0:00";
                    }
                    setTimeTotal(timeTotalString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags act; the seek is sent
                // only while the service still works on this playlist, but the time label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int seekPosition,
                                                  final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }
                            setTimeCurrent(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's static current playlist, then asks the
     * service to write it to the JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485375.PlaylistManager.action.SAVE",
                null, this, Audio485375_PlaylistManager.class);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME",
                "Audio485375_playlist.json");
        Audio485375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time label visible, so a tick that hid it cannot leave it
     * hidden.
     */
    void resetBlink() {
        if (blinkToggler != null && timeCurrentView != null) {
            blinkToggler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up controls and list, restores state, then obtains the playlist: built directly from
     * resources, or loaded through the playlist manager service when expandable. Binding and
     * receivers wait for onStart, so playback decisions that need the service happen later in
     * onServiceConnected or refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio485375_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // NO_ID keeps the id set in the controls layout instead of giving the inflated view a
            // new one.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // From here on recyclerView is expected to be non-null; playTrack, updatePlayerUi and the
        // receivers call getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
        // -1 means the accent colour has not been resolved yet.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        // Keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch pending at save time means the progress dialog will be shown again, which on
            // the load path below also selects a max age of 0.
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch starts track 0 on its own; a restored activity or one opened from
        // the notification does not. The AutoPlayTrack index is read in every case and still
        // applies.
        if ((savedInstanceState == null) && (!fromNotification)) {
            autoPlayOnStart = true;
        } else {
            autoPlayOnStart = false;
        }
        // If the manager is already loading, no second load is started; the result arrives by
        // broadcast once onStart has registered the receiver.
        if (!Audio485375_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio485375_track_types,
                    R.array.Audio485375_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A track info dialog that is showing or pending loads with a max age of 0 instead
                // of one day.
                long maxAge = ((showingTrackInfo || showTrackInfo)
                        ? 0L
                        : 86400000L);
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list can be shown at once.
                Playlist.PlaylistExpander playlistExpander
                        = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio485375/playlist_917071_781143_485375";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
                        R.array.Audio485375_track_files,
                        R.array.Audio485375_track_titles,
                        R.array.Audio485375_track_descriptions,
                        R.array.Audio485375_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.playlistId = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation it came from
            // the saved state. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio485375_track_types,
                        R.array.Audio485375_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio485375_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colours apply first; onToolbarSwatchReady may call this again with a swatch text
        // colour.
        applyToolbarTheme(-1);
    }

    /**
     * Retries loading the ad into the same container when a delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch, interrupting it, and drops the references held for it and
     * for the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 is the indeterminate progress
     * dialog during a fetch. Managed dialogs are created once per id and reused; removeDialog(3)
     * elsewhere throws the progress dialog away, so each showDialog(3) comes back here and then to
     * onPrepareDialog, which starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {

            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent since the dialog supplies the frame; the view is kept
                // for onPrepareDialog.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both ways of closing clear the flag, so a later saved state does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog busy = new ProgressDialog(this);
                busy.setMessage(getString(R.string.getting_track_info));
                busy.setIndeterminate(true);
                busy.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops it and removes the dialog so the
                        // next request builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = busy;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * With sharing enabled the share item always shows as a toolbar icon. The refresh item stays
     * only when refreshActionNeeded; a spinner requested before the menu existed starts now that
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * List position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Saves the dialog and title state read back in onCreate. The scroll offset is taken from the
     * live dialog only while it shows; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds, unregisters
     * the three receivers and drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink re-posts itself; it starts again when the service reconnects.
        resetBlink();

        // Skipped while a save is already running, so two saves are not queued.
        if (playlistExpandable && (!Audio485375_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinds only when bound; bindPending is cleared with it so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int menuId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 every optional field shows its
     * heading, line and text only when non-empty. For id 3 it starts the metadata fetch for
     * trackInfoItem, choosing the fetcher by item kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2: {
                // Fills only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)));
                    }
                    // Artist, album, year, stream data and description follow one pattern: a
                    // heading, a divider line and a text view, all shown or all hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid out
                                // and the scroll view knows its height; the offset is restored
                                // only when the description row is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // A null item, for instance after a fetch finished or was cancelled, removes the
                // dialog instead of starting a fetch.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams go to DownloadHelper for stream metadata; other items read tags
                    // from a packaged asset or over HTTP.
                    if (item.source.isLive()) {
                        // A live stream whose uri already failed once, and is stored in
                        // lastBadUrl, is shown with empty metadata straight away, without another
                        // network request.
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            DownloadHelper.Listener listener = new DownloadHelper.Listener() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    // A null answer marks this uri as bad; the dialog still
                                    // appears with the plain title.
                                    if (metadata == null) {
                                        lastBadUrl = item.uri;
                                    }
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            DownloadHelper helper = new DownloadHelper(listener);
                            trackInfoTask = helper;
                            helper.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Shared by the asset and HTTP fetches: the tag values replace the dialog
                        // fields, stream data is cleared and the description comes from the
                        // playlist item.
                        final MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onInfoLoaded(TrackMetadata info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = info.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask mdt = new AssetMetadataTask(listener);
                            trackInfoTask = mdt;
                            try {
                                String uri = item.uri;
                                // Assets live under the playlist folder. Example: folder F and uri
                                // a.mp3 give F/a.mp3; a null or empty folder leaves the uri alone.
                                String folder = playlist.folder;
                                String path = ((folder == null) || ("".equals(folder))
                                        ? uri
                                        : (folder + "/" + uri));
                                // openFd throws an IOException for compressed assets as well as
                                // missing ones; both fall back to the dialog without tags.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                mdt.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The fallback is posted, so the dialog change happens after
                                // onPrepareDialog returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask htt = new HttpTrackInfoTask(listener);
                            trackInfoTask = htt;
                            htt.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Removal is posted rather than done during the dialog's own preparation.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Menu actions. Shuffle choices leave handled false and are also passed to super; repeat
     * choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's current track: its title unless it is no_track,
                // plus the uri when shareable. Without a service track it describes the playlist's
                // current item, and with nothing at all it names the app.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppColors.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            // Saves the list position, then rebuilds the playlist from resources; the result
            // arrives as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent goes to the service's own stop action; nothing is sent
                    // without a service reference.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Called by the system when the activity has detected the user's press of the back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to AudioService unless a binding is already up or pending, and registers the three
     * local receivers once each; onStop reverses both. updatePlayerUi then runs with whatever
     * service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent intent = new Intent("com.renvinor.jaelani.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service state, position, now-playing text, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.renvinor.jaelani.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renvinor.jaelani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renvinor.jaelani.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renvinor.jaelani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renvinor.jaelani.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvinor.jaelani.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renvinor.jaelani.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED expands again from resources and SAVED reloads the file
     * with a one-day max age. Other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio485375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int action = item.getGroupId();
            // The menu group id picks the action, and the item id carries the track position, as
            // set up by menu.add(group, position, ...) in onContextMenuCreate. A recognised
            // group that breaks out without acting still falls through to "return true" below, so
            // the event counts as consumed.
            switch (action) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write settings grant comes first; storage permission is checked in
                        // checkWritePermissionThenSet once it is in place.
                        if (canWriteSettings()) {
                            checkWritePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // A non-zero resId selects an error toast; otherwise the intent carries
                        // the track description.
                        int resId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppColors.getAppName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }
                        if (resId != 0) {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        } else if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Stores the item and shows the progress dialog; onPrepareDialog starts the
                    // fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    // Groups 11 to 19 are cache and playback actions that onContextMenuCreate does
                    // not add. Downloads apply only to remote, non-live items, and with no bound
                    // cache service most actions fall back to startService intents.
                    switch (action) {
                        case 11:
                            // Download, then play when done: the cache service receives a
                            // PendingIntent that plays this track on this playlist, carrying the
                            // playlist id, manager prefix, title and a load intent for the saved
                            // playlist.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                boolean validItem = audioItem != null;
                                if (validItem) {
                                    validItem = audioItem.isRemote();
                                }
                                if (validItem) {
                                    validItem = !audioItem.source.isLive();
                                }
                                if (validItem) {
                                    // Each PendingIntent gets a fresh request code from
                                    // RequestCodeGenerator.next(). Intents that differ only in their extras
                                    // would otherwise be matched as the same PendingIntent, so a
                                    // later download would reuse an earlier track index and
                                    // playlist.
                                    int unique = RequestCodeGenerator.next();
                                    String title = audioItem.title;
                                    Intent sourceIntent = new Intent("com.renvinor.jaelani.audio.action.PLAY", null, this,
                                            AudioService.class);
                                    sourceIntent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", position);
                                    sourceIntent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        sourceIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    sourceIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio485375_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        sourceIntent.putExtra("com.renvinor.jaelani.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio485375_PlaylistManager.buildLoadIntent(this,
                                            "Audio485375_playlist.json");
                                    sourceIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                    PendingIntent startIntent = PendingIntent.getService(Audio485375.this, unique,
                                            sourceIntent, 0);
                                    if (startIntent != null) {
                                        // A bound cache service is asked directly; otherwise the
                                        // same request goes as a DOWNLOAD intent with AUTOPLAY
                                        // set.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, startIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.renvinor.jaelani.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY_INTENT", startIntent);
                                            startService(cacheIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                        return true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Download only: same checks as group 11, but nothing plays
                            // afterwards.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                boolean validItem = audioItem != null;
                                if (validItem) {
                                    validItem = audioItem.isRemote();
                                }
                                if (validItem) {
                                    validItem = !audioItem.source.isLive();
                                }
                                if (validItem) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.renvinor.jaelani.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                    return true;
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs the bound cache service; without it the event falls
                            // through and is still consumed.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            break;
                        // Both groups play the track at this position.
                        case 14:
                        case 15:
                            playTrack(position);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        case 16:
                            // Pause and stop apply only when the service plays this playlist and
                            // this row is its current item; otherwise the event is consumed
                            // without effect.
                            if ((audioService != null) && (playlist != null)
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentItem(position)) {
                                audioService.startTrackIndex = 0;
                                audioService.setAutoResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                            break;
                        case 17:
                            if ((audioService != null) && (playlist != null)
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentItem(position)) {
                                audioService.startTrackIndex = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                            break;
                        case 18:
                            // Restart: for the current item the service seeks to 0 and the cached
                            // progress is reset; for any other item only the cached progress is
                            // reset, which needs the cache service. The list is redrawn to show
                            // it.
                            if ((audioService != null) && (playlist != null)) {
                                boolean success = false;
                                if (playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentItem(position)) {
                                    audioService.startTrackIndex = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                                    }
                                    success = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.uriAt(position), 0);
                                    success = true;
                                }
                                if (success) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                            }
                            break;
                        case 19:
                            // Deletes the cached copy of the item, directly or through a DELETE
                            // intent.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteItem(audioItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.renvinor.jaelani.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                    }
                                    return true;
                                }
                            }
                            break;
                        // Unknown groups go to super instead of being consumed.
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row: group ids name the action and the item id carries
     * the row position. Track info appears only when the item exists, and the ringtone entry only
     * on devices with telephony.
     */
    @Override
    public void onContextMenuCreate(ContextMenu menu, int position) {
        if ((playlist != null)
                && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(final int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485375_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, so the controls background is left unchanged. The text
        // colour is passed on, and -1 there makes applyToolbarTheme use the theme colour.
        if (swatchColor != -1) {
            secondaryColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(secondaryColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the system write settings screen (code 50). If the grant now exists and a
     * request is pending, the flow continues to the storage permission step; otherwise it is
     * abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkWritePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request from checkWritePermissionThenSet. Codes 1 to 3 set the
     * sound for pendingTrackIndex only when the first result is a grant; an empty result array, as
     * for an interrupted request, does nothing. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handle onClick events for the player controls
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this activity's playlist to the service and starts its current track, or
            // track 0 with no playlist, even if the service was busy with another playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it plays this playlist; otherwise they only
                // move the playlist's cursor and redraw the list.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) {
                            pa.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) {
                            pa.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast for each.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The receiver for the Audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service works on another playlist, so its state
            // does not show up in this list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.renvinor.jaelani.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renvinor.jaelani.extra.STATE");
                intent.getIntExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant, or valueOf
                // throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and resets progress while the new track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        // The seek bar may not be cached yet, so it is looked up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is blanked when playback stops; the no_track text stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkToggler != null) {
                            blinkToggler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renvinor.jaelani.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.renvinor.jaelani.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renvinor.jaelani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.renvinor.jaelani.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; real text arriving while the service is stopped and
                // a real title is shown becomes blank, matching the Stopped branch.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.renvinor.jaelani.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renvinor.jaelani.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place.
                String errorMessage = intent.getStringExtra("com.renvinor.jaelani.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvinor.jaelani.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renvinor.jaelani.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the
     * activity's, get the saved modes, are synced with the service and shown; a playlist that
     * could not be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is switched to the new
                // list only if it had no playlist or was on the old one.
                boolean switchPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the result through its static current playlist rather
                // than the intent.
                Playlist loadedPlaylist = Audio485375_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the file.
                    savePlaylist();
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updatePlayerUi();
                    // Blinking resumes when the service sits paused on the new playlist.
                    if ((audioService != null)
                            && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkToggler != null) {
                            blinkToggler.start();
                        }
                    }
                }
            } else if ("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio485375_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                // The spinner stops even if no playlist came back.
                stopRefreshSpinner();
            } else if ("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renvinor.jaelani.Audio485375.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs action, ending the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the audio service's current track and player state over to the
         * newly loaded playlist and hands that playlist to the service.
         */
        private void syncWithServicePlaylist() {
            // When the two playlists do not match, the current track is carried over only if they
            // are the same playlist; a different playlist returns before the new one is handed to
            // the service.
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    if (!servicePlaylist.matchesPlaylist(playlist)) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }
                        // The service playlist's index is kept when its item there is the one
                        // being played; otherwise the playing item is searched in the new list, by
                        // indexOf first and by uri second. Example: service index -1 and playing
                        // uri u, found at row 2 of the new list, so the current index becomes 2.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        if ((trackIndex == -1)
                                || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                            trackIndex = -1;
                            AudioItem track = audioService.getCurrentItem();
                            if (track != null) {
                                trackIndex = playlist.indexOf(track);
                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOfUri(track.uri);
                                }
                            }
                        }
                        // A search miss leaves -1, which is not a valid index, so the new list
                        // keeps its own current index.
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }
                    // Copies the service state so rows can show playing or paused.
                    playlist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache entries of every playlist item with the files on disk and the service's
     * playback, off the main thread, and redraws the list if anything changed. The activity field
     * must be set before execute, since doInBackground reads it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio485375 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean dirty = false;
            // Without a playlist or cache service it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = ConnectionUtils.isAvailable();
                boolean wifi = ConnectionUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are matched against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem current = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.isKnown(fromUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                // A cached flag is kept only while a connection is available and
                                // the cached file exists; with no connection every cached entry
                                // loses its flag.
                                if (ci.cached) {
                                    boolean local = false;
                                    if (connected) {
                                        if ((activity.audioCacheService != null)
                                                && (ci.filename != null)
                                                && (ci.filename.length() > 0)
                                                && (new File(activity.audioCacheService.getFilePath(ci.filename)).exists())) {
                                            local = true;
                                        }
                                    }
                                    if (!local) {
                                        activity.audioCacheService.setCachedFlag(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged is marked cached when
                                    // its file exists under the same conditions, else its state
                                    // falls back to NONE; either way the list is redrawn.
                                    boolean local = false;
                                    if (connected) {
                                        if ((activity.audioCacheService != null)
                                                && (ci.filename != null)
                                                && (ci.filename.length() > 0)
                                                && (new File(activity.audioCacheService.getFilePath(ci.filename)).exists())) {
                                            local = true;
                                        }
                                    }
                                    if (local) {
                                        activity.audioCacheService.setCachedFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cs = ci.state;
                                // On Wi-Fi, queued remote non-live items start downloading.
                                if (wifi && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && (!item.source.isLive())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cs == CacheItem.CacheState.PLAYING)
                                        || (cs == CacheItem.CacheState.STREAMING))
                                        && ((!isPlaying) || (!isCurrent))) {
                                    // Entries still marked playing or streaming are set to STOPPED
                                    // unless they are the current item of the playlist the service
                                    // is playing.
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        dirty = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag checks run.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isKnown(fromUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                if (ci.cached) {
                                    boolean local = false;
                                    if (connected) {
                                        if ((activity.audioCacheService != null)
                                                && (ci.filename != null)
                                                && (ci.filename.length() > 0)
                                                && (new File(activity.audioCacheService.getFilePath(ci.filename)).exists())) {
                                            local = true;
                                        }
                                    }
                                    if (!local) {
                                        activity.audioCacheService.setCachedFlag(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean local = false;
                                    if (connected) {
                                        if ((activity.audioCacheService != null)
                                                && (ci.filename != null)
                                                && (ci.filename.length() > 0)
                                                && (new File(activity.audioCacheService.getFilePath(ci.filename)).exists())) {
                                            local = true;
                                        }
                                    }
                                    if (local) {
                                        activity.audioCacheService.setCachedFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
