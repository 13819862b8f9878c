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

import com.renvinor.jaelani.Playlist.AdvanceReason;
import com.renvinor.jaelani.Playlist.RepeatMode;
import com.renvinor.jaelani.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio485386 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    // Menu group IDs
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * These group ids become MenuItem group ids in onContextMenuCreate, while each item's id
     * carries the playlist position of the long-pressed row. onContextItemSelected switches on the
     * group and reads the position back from getItemId. The values 1 to 3 line up with the menu
     * types that setRingtoneWithPermission and onRequestPermissionsResult switch on.
     */
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int MENU_GROUP_TRACK_INFO_MENU = 6;

    /**
     * Ids for the framework's managed dialogs. Showing DIALOG_GETTING_TRACK_INFO shows a spinner,
     * and its onPrepareDialog pass starts the metadata fetch; the fetch result later shows
     * DIALOG_TRACKINFO, filled from the trackInfo fields. Managed dialogs are shown again after
     * recreation, so onPrepareDialog can run again for a restored spinner, which is why the
     * pending item is kept in instance state.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Named preferences file that holds the shuffle and repeat modes as enum constant names under
     * PREF_PLAYLIST_MODE and PREF_REPEAT_MODE. It is separate from the activity-private
     * getPreferences store, which savePlaybackState and refreshAdapter use for the list position.
     */
    private static final String SHARED_PREFERENCES_FILENAME = "com.renvinor.jaelani.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    // The saved tint color of the player toolbar
    private int toolbarColor;

    // "ListeningTo" status string
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SyncCacheTask cacheSyncTask;
    private View trackInfoView;

    // Dialog track info, used to restore dialog after screen rotation
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Incoming track info, if the activity is recreated
    AudioItem pendingAudioItem;

    // Running track info fetcher
    TrackInfoTask currentTask;

    // Last stream URL whose status page could not be read for Track Info
    volatile String lastBadUrl;

    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. It turns on the refresh action, makes onStop save the playlist and lets
     * onRestart reload or re-expand it. It survives recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;    // If start-from-stop, start playing the current track ASAP
    private boolean retainingInstance;

    // List state
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * checks it and starts the spinner once the item is found. It is saved as
     * StartProgressWhenActionReady, so the spinner comes back after rotation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track-info dialog is shown until its OK button or a cancel clears
     * it. onPrepareDialog fills the dialog only while it is true, and onSaveInstanceState reads
     * the dialog's scroll offset only then.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;

    /* Activity UI fields */
    private SeekBar seekBar; // slider that moves as the track progresses
    private TextView currentTimeView; // text view for current position in song
    private TextView totalTimeView;   // text view for song duration
    private TextView titleView;  // text view for the track title
    private ImageButton playButton;
    private ImageButton pauseButton;

    int accentColor = -1;
    /**
     * Pending ringtone request: the menu type 1 to 3 and the playlist position of the chosen
     * track. Both hold -1 when nothing is pending, and onActivityResult resumes a request only
     * when neither is -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as 0xdfffffff: -1 is 0xffffffff, and the mask clears one bit of the alpha byte,
     * giving white with alpha 0xdf. applyThemeColors replaces them with values derived from the
     * theme.
     */
    private int activeColor = -1 & 0xdfffffff;
    private int inactiveColor = -1 & 0xdfffffff;
    /**
     * serviceBound tracks a live connection, while bindRequested stops onStart from calling
     * bindService a second time before onServiceConnected arrives. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Menu option enables
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // The track to select at startup, or -1 to use default
    private int autoPlayTrack = -1;

    /**
     * On connection, the activity takes the service instance from the binder, redraws the control
     * bar and resumes blinking for a paused track. It then reconciles the two playlists and
     * handles any pending autoplay. onServiceDisconnected only clears serviceBound, so
     * audioService keeps pointing at the old instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // If the current track is paused, start blinking
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Adopt the service's playlist, or hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list as ours replaces the
                // activity's instance, so both sides share one object, with its current index and
                // playback state, and the adapter is pointed at it. A service playlist that is a
                // different list is left alone here. An empty or absent one is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching Intent wins over the start-from-stop
                // default of track 0. Both flags are cleared, so autoplay happens once per launch.
                // As in refreshAdapter, it starts only when the service is stopped, or paused on a
                // different playlist.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the modes from preferences, so they show the stored choice
            // whatever modes the adopted playlist carried.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio485386_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible and toggles timeBlinkVisible
     * for the next run; BlinkHelper decides when run is called.
     */
    private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed-time label from the service position, then posts
     * itself again on the seek bar one second later while the service is playing, so the loop ends
     * by itself on pause or stop. A position of -1 means none is known, and the label shows 0:00.
     * Nothing is scheduled when the seek bar or the service is missing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then any non-empty album, artist and year in
     * that order, inside parentheses and separated by commas, then the URI when the item is
     * shareable. An item without a title falls back to its URI alone. The result is passed through
     * the listening_to format string, so a null item still yields that string with an empty
     * argument.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title Song, an empty album, artist Band and year 1999 take the
                    // hasArtist branch and give Song (Band, 1999). With no album, artist or year
                    // the text is just Song.
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                else
                    text = title;

                // Append the link
                if (audioItem.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }

            }
            else {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the menu type (1 to 3) in permissionRequestCode and the track's playlist index in
     * pendingTrackIndex, so the permission callbacks can finish the action later. The menu type
     * is also used as the permission request code, which is why onRequestPermissionsResult
     * switches on 1, 2 and 3.
     */
    private void setRingtoneWithPermission(int menuType, int index) {
        permissionRequestCode = menuType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Check whether the user previously denied the request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why we need the permission before asking again

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // showDialogToast attaches this same listener to OK and Cancel, so any
                        // button other than positive falls to default and clears the pending
                        // request. The positive path asks again with the stored menu type as the
                        // request code, and onRequestPermissionsResult completes the action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio485386.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);    // request code
                                break;

                            default:
                                // Cancelled
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale with back or a touch outside also clears the pending
                // request, so a later onActivityResult finds nothing to resume.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String prompt = getString(R.string.file_save_permission_request);

                // Returning here leaves permissionRequestCode and pendingTrackIndex set, ready for
                // the permission callback.
                showDialogToast(prompt, listener, cancelListener);
                return;
            }

            // Show the permission request. onRequestPermissionsResult() completes the action.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuType);    // request code
            return;
        }

        // WRITE_EXTERNAL_STORAGE permission is already granted, so process the menu selection.

        switch (menuType) {
            case 1:
                // Set as Ringtone
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // Set as Notification Sound
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Set as Alarm Sound
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after a direct run, so a later onActivityResult with code 50 finds nothing
        // pending.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio485386_PlaylistManager, as a started service, to load the saved playlist from
     * Audio485386_playlist.json, passing the maximum age in milliseconds. onCreate passes
     * 86400000, which is 24 x 60 x 60 x 1000, or one day, and passes 0 while a track-info dialog
     * is being restored. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and expands
     * from resources on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMsecs) {
        Intent intent = new Intent(
            "com.renvinor.jaelani.Audio485386.PlaylistManager.action.LOAD",
            null,
            this,
            Audio485386_PlaylistManager.class);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", "Audio485386_playlist.json");
        // Only load the playlist if it's stale
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream. With usable metadata, the title gains the stream
     * description as a separate paragraph, and the shoutcast text lists online status, current and
     * unique listeners, peak listeners, maximum listeners and bitrate, one per line. Null
     * metadata, or the object StreamMetadata.empty() returns when compared by reference, leaves
     * only the item title and an empty shoutcast block. Artist, album and year are blanked, which
     * makes onPrepareDialog hide those rows.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: title Radio One with description Jazz all night becomes Radio One, a blank
            // line, then Jazz all night. An empty description keeps just Radio One.
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + newline + newline + metadata.getDescription() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a stream track-info request. The task and the pending item are cleared at once, so
     * a later onSaveInstanceState no longer records a pending fetch. The dialog work is posted to
     * the handler, which was created with the activity on its main thread, so it runs there even
     * when the metadata callback comes from another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the spinner rather than hiding it, so the next request
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the active color, while SEQUENTIAL and any other
     * value reset the icon and use the muted inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // Default active tint color
            int color = activeColor;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling it when the mode is SHUFFLE,
     * then to the service's playlist. The service list is reshuffled only when there is no
     * activity playlist or the service list is not equivalent to it; an equivalent one is left as
     * it is. The mode is then stored in preferences, where getShuffleMode reads it back, and an
     * optional toast confirms the change.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // Change shuffle mode in Playlist and rebuild if necessary
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Change shuffle mode in AudioService and rebuild if necessary
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isEquivalentTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Write the value into preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Chooses the icon and tint for the repeat button. OFF shows the plain repeat icon in the
     * inactive color, ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, and both
     * of those end with the active color applied after the switch. The default branch tints
     * inactive itself and returns early.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // Default active tint color
            int color = activeColor;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works like setShuffleMode, for repeat: the service and the activity's playlist both receive
     * the mode, the indicator is redrawn and the enum name is stored. onClick cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF with a toast text, while the options menu sets a mode
     * directly with no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // Change repeat mode in AudioService
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // Change repeat mode in Playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Write the value into preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shows a confirm dialog whose OK and Cancel buttons share one listener, which tells them
     * apart through the which argument, BUTTON_POSITIVE for OK. cancelListener covers a dismissal
     * without any button.
     */
    private void showDialogToast(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause. Pause appears only when the service is playing and the
     * activity's playlist is the one the service holds, so playback of another playlist still
     * shows play here. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether the cached file exists in the cache folder
    private boolean isCachedFilePresent(String fileName) {
        // Returns false when the cache service is not connected or the name is null or empty.
        // Otherwise it asks the cache service for the full path and checks that the file exists on
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Callers pass a track URI. Returns true unless that URI is the one stored in lastBadUrl
     * after a failed metadata fetch, and false for null.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Starts the WRITE_SETTINGS flow for a ringtone menu choice. The menu type and index are
     * stored first. On OK, the system's manage-write-settings screen for this package opens with
     * request code 50; onActivityResult matches that code and, if the permission is now granted,
     * continues with the storage-permission step. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Save the menu and index of the pending request
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // onActivityResult() completes the menu action.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renvinor.jaelani"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Cancel
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String prompt = getString(R.string.write_settings_permission_request);
        showDialogToast(prompt, listener, cancelListener);
    }

    // Hand the newly loaded playlist to the service, keeping the service's current track
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field first, so the match check below
        // compares the service list with the new list itself. When they do not match but are the
        // same list, the new list takes the service's current position. A service holding an
        // unrelated list makes the method return, and the service keeps that list. With no service
        // list, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matchesPlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list has index 3 current, but the service now plays an
                    // item that sits at index 5 of the new list. Slot 3 no longer holds that item,
                    // so indexOf finds 5 and the new list's current index becomes 5. If neither
                    // lookup finds it, position stays -1, and the index is set only when
                    // isValidIndex accepts the position.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Reuses one Toast, created on first use, and only changes its text rather than building a new
     * Toast for each message. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colors. A color of -1 means none was supplied: the primary color of the
     * toolbar_theme overlay is used when that attribute resolves, otherwise activeColor keeps its
     * previous value. inactiveColor starts equal to activeColor and becomes the theme's secondary
     * color for it when the overlay exists. Play, pause, previous, next, the title and both time
     * labels get the active color, and the shuffle and repeat indicators get the inactive one
     * until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        // Derive a muted color from the active color
        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Change the track title text color
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        // Change the current time text color
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the shuffle and repeat indicator colors
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Change the total time text color
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Checks the request, then hands a ringtone, notification or alarm assignment to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. It
     * refuses with a long toast when external storage is not mounted, there is no playlist, the
     * position is invalid or the item is a live stream. A ringtone proper also needs telephony,
     * while notification and alarm sounds do not.
     */
    private void setRingtone(int position, int ringtoneType) {
        final int TOAST_DURATION = Toast.LENGTH_LONG;
        AudioItem item;

        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), TOAST_DURATION)
                .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, TOAST_DURATION).show();
            return;
        }

        item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null) {

            // Verify that the item is not a live stream
            if (item.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), TOAST_DURATION).show();
                return;
            }

            // A ringtone can only be set on a device with telephony
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.renvinor.jaelani.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.renvinor.jaelani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.renvinor.jaelani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }
            else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, TOAST_DURATION).show();
            }

        }
        else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the track at position. The activity's current index moves first, even if playback
     * cannot start. When the adapter has an item there and a service instance exists, the whole
     * playlist is handed to the service, and a play Intent with TRACK_INDEX goes through
     * startService, so the service keeps running beyond the binding. If the connection is down,
     * the same Intent is used to bind again and onServiceConnected refreshes the UI; otherwise the
     * UI is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi treat the title as unset and take the new
            // track's title from the service.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getTypeLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Records the text in statusText as well as showing it. refreshPlaybackUi and the state
     * receiver compare statusText with no_track, and it is saved as StatusText so onCreate can
     * restore the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resources. A playlist built by the
     * expander, carrying the stored shuffle and repeat modes and this class name as its id, is
     * registered as the manager's current playlist. The EXPAND Intent carries the ids of the file,
     * title, description and track-type arrays, plus the save file and a flag to save afterwards.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485386.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio485386_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio485386/playlist_917071_781143_485386";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio485386_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485386_track_files);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485386_track_titles);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485386_track_descriptions);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485386_track_types);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", "Audio485386_playlist.json");
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the RecyclerView at the current playlist, creating the adapter on first use, and
     * scrolls to the list position saved by savePlaybackState, or 0 when none was saved. It then
     * handles autoplay: an explicit autoPlayTrack wins over the start-from-stop default of track
     * 0, and either starts only when the service is stopped, or paused on a different playlist. If
     * the service is not bound yet, the flags are kept so onServiceConnected can act on them.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        // Check whether the RecyclerView has a valid adapter.

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485386));
        }
        else {
            // The adapter was created earlier. Update its playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start the requested track if the player is idle or paused on another playlist

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returns before clearing anything when no autoplay is pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from preferences and defaults to OFF when no value is stored. valueOf
     * never returns null and throws for a name that is not a RepeatMode constant, so the playlist
     * and service fallbacks run only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the list position as the first completely visible row, or 0 when no row is fully
     * visible, along with the playlist's playback state name and current index, in the
     * activity-private preferences. Nothing is written when there is no layout manager.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", index);

        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * True only when the service's playlist is the same list as the activity's. Most control-bar
     * updates and all AudioServiceReceiver handling depend on it, so playback of another playlist
     * does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is needed to set ringtones on API 23 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports telephony unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as telephony. It gates both the ringtone context item and the ringtone branch of
     * setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with an indeterminate ProgressBar. If onCreateOptionsMenu has
     * not yet found the item, progressRunning records the request so the spinner starts when it
     * does. The flag goes back to false once the spinner is attached.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressRunning = false;
        }
        else {
            // Start it once the menu item exists
            progressRunning = true;
        }
    }

    /**
     * Zeroes the seek bar and the elapsed label, looking the seek bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Restores the plain refresh icon and drops any pending request to start the spinner.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Brings the control bar in line with the service. When the service is absent or playing
     * another playlist, the controls fall back to defaults: the seek bar is disabled at 0, play is
     * shown, both times read 0:00, the title reads no_track, blinking stops and the rows are
     * redrawn. Otherwise the seek range comes from the track duration, and the title changes only
     * when it is empty or no_track, so now-playing text from broadcasts is kept. Position and
     * duration show -1 as 0:00, and the progress loop starts while playing.
     */
    void refreshPlaybackUi() {

        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {

            // The player is stopped or audio service is inactive. Set state view defaults.

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            // Set the default time text views
            String time = "0:00";
            setCurrentTime(time);
            setTotalTime(time);

            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {

            // Set the seek range based on the content length
            seekBar.setMax(audioService.getDuration());

            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }

            // Set the progress view to the current position; -1 means no position is available.

            String time;
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                time = TimeFormatter.format(pos);
            }
            else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTime(time);

            // Display the track duration; -1 means the duration is unknown.

            pos = audioService.getDuration();
            if (pos != -1) {
                time = TimeFormatter.format(pos);
            }
            else {
                time = "0:00";
            }
            setTotalTime(time);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }

        }
        else {
            seekBar.setProgress(0);
        }

        // Only a user drag seeks, and only when the service plays this playlist; otherwise just
        // the elapsed label follows the thumb. Calls to setProgress from code arrive with fromUser
        // false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {

                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Registers the activity's playlist with the manager and asks it to write
     * Audio485386_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485386.PlaylistManager.action.SAVE", null, this,
                Audio485386_PlaylistManager.class);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", "Audio485386_playlist.json");
        Audio485386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking only when the time view exists, then forces the view visible in case the
     * blink stopped on its hidden phase.
     */
    void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        // Play the selected track
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu handler for audio selections
     * @param menu
     * @param position
     */
    @Override
    public void onContextMenuCreate(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. The position becomes every item's id, so
        // onContextItemSelected knows which track was chosen. Track Info is offered only when the
        // row has an item, the ringtone entry only on telephony devices, and the notification,
        // alarm and share entries follow their enable flags.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Add "Track Info" menu item
            menu.add(MENU_GROUP_TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio485386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If WRITE_SETTINGS is now
        // granted and a request is pending, the flow continues into setRingtoneWithPermission,
        // which may still ask for storage access; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Dispatches the control-bar buttons. Play hands the activity's playlist to the service
        // and starts its current index, or 0 when there is no playlist; pause and stop send the
        // service's actions. Previous and next go to the service only while it plays this
        // playlist; otherwise they just move the activity's current index and redraw the rows,
        // without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                // Play via the Audio Service
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause via the Audio Service
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            // Stop via the Audio Service
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();

            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the row context menu. The item id is the playlist position set in
        // onContextMenuCreate, and -1 goes to the superclass. Groups 1 to 3 check WRITE_SETTINGS
        // first and then storage. Share builds a text/plain send Intent from describeTrack, and
        // Track Info stores the item and shows the spinner. Groups 11 to 19 cover download with or
        // without autoplay, cancel, play, pause, stop, rewind and delete.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        Intent downloadIntent;

        switch (groupId) {
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, selectedIndex);
                    }
                    else {
                        // onActivityResult() sets the ringtone once the permission is granted
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                return true;

            case NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                return true;

            case ALARM_SOUND_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                return true;

            case SHARE_MENU_GROUP:
                if (shareMenuEnabled) {

                    Intent shareIntent = null;

                    // Get the list item for the target index

                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedIndex);

                        if (audioItem != null) {
                            String message = describeTrack(audioItem);

                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }

                            // Create an intent to invoke the Share function

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        this.startActivity(shareIntent);
                }
                return true;

            case MENU_GROUP_TRACK_INFO_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item is kept in pendingAudioItem because onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO reads it there to choose and start the fetch,
                        // and onSaveInstanceState saves it if the screen is recreated first.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 11:
                // Download, then play when the download completes
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    // Only remote, non-live items are downloaded; any other row reaches the return
                    // true below without action.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.
                        // PendingIntent treats Intents that differ only in extras as the same one,
                        // so a shared code would reuse the first Intent's track index and playlist
                        // extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play Intent identifies the playlist by its id and the manager's
                        // action prefix rather than by object. It also carries a nested
                        // PendingIntent that the service can fire to reload the playlist from its
                        // JSON file.
                        Intent playIntent = new Intent("com.renvinor.jaelani.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio485386_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renvinor.jaelani.extra.TITLE", title);
                        }

                        // Nested PendingIntent that lets the AudioService reload the playlist
                        Intent loadIntent = Audio485386_PlaylistManager.createLoadIntent(this, "Audio485386_playlist.json");
                        playIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        // Create the PendingIntent to launch the player when the download is done
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a connected cache service, the download starts directly with the
                        // autoplay PendingIntent. Otherwise a DOWNLOAD Intent with AUTOPLAY true
                        // carries the same PendingIntent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            downloadIntent = new Intent("com.renvinor.jaelani.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;

            case 12:
                // Download without play
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Same routing as group 11 without an autoplay Intent: a direct download
                        // when the cache service is connected, else a DOWNLOAD Intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        downloadIntent = new Intent("com.renvinor.jaelani.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the connected cache service; without it the choice is ignored.
            case 13:
                // Cancel a download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(selectedIndex);
                break;

            // Pause here, and stop in the next case, apply only when the chosen row is the current
            // item of the playlist the service is playing; other rows are ignored.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(selectedIndex)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(selectedIndex)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // When the row is the current track of the service's playlist, the service seeks to 0
            // and the cached progress is cleared. For any other row only the cached progress is
            // reset, which needs the cache service. The rows are redrawn after a change.
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(selectedIndex)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(selectedIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file for the row's URI, either directly through the connected
            // cache service or by sending it a DELETE Intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.renvinor.jaelani.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renvinor.jaelani.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Inflates the control bar into its ViewStub, wires the buttons to onClick, prepares the
        // RecyclerView and restores the saved dialog and refresh state. It then reads the autoplay
        // request from the Intent and gets the playlist from the playlist manager or straight from
        // resources. Binding waits for onStart, so autoplay is only recorded here and runs in
        // refreshAdapter or onServiceConnected once the service exists.
        super.onCreate(savedState);

        // The receivers registered in onStart go through this local manager, so only broadcasts
        // sent inside the app through LocalBroadcastManager reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485386_activity_title);

        // Embed the music controls layout. The ViewStub will be replaced with
        // an inflated layout.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize button fields and listeners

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Setup the recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance since content size doesn't change
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance. The share fallbacks pass it to AppColors.getAppName.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        // Restore dynamic values from the previous instance

        boolean gettingTrackInfo;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the info dialog was showing or a fetch was still
            // pending. It makes the playlist load below use a maximum age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedState.getString("LastBad7Html");
            pendingAudioItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // Get any pre-selected track from the Intent extras

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack names a track to start, with -1 meaning none. fromNotification set to
            // true turns off the start-from-stop default below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // The start-from-stop default applies only to a fresh launch: not after recreation, and
        // not when the Intent says it came from a notification.
        autoPlayPending = savedState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded through it,
        // and a plain one is built here from the resource arrays and shown at once. When a load is
        // in progress, its broadcast delivers the playlist. On a fresh start the expandable flags
        // are computed here; after recreation they come from the saved state.
        if (!Audio485386_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio485386_track_types,
                R.array.Audio485386_track_files);

            if (playlistExpandable) {
                // The refresh action is shown only for expandable playlists, the only kind that
                // can be expanded again.
                needRefreshAction = true;

                // Load the playlist, refreshing it if it is older than a day
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio485386/playlist_917071_781143_485386";
                Playlist.PlaylistExpander tracks = expander.withResources(
                    this,
                    R.array.Audio485386_track_files,
                    R.array.Audio485386_track_titles,
                    R.array.Audio485386_track_descriptions,
                    R.array.Audio485386_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }
        }
        else {
            // The playlist manager is already loading the playlist

            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio485386_track_types,
                    R.array.Audio485386_track_files);
            }

            // If the expand animation was progressing, ensure it gets restarted.
            if (Audio485386_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the "volume keys" to the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take the color from the toolbar theme;
        // onToolbarSwatchReady may later apply a color from the swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The track-info layout is kept in trackInfoView, so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK and
        // cancel both clear showingTrackInfo. The progress dialog is indeterminate, and cancelling
        // it cancels the running fetch, drops the pending item and removes the dialog, so a later
        // request builds it again.
        switch (id) {

            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog pDialog = new ProgressDialog(this);
                    pDialog.setMessage(getString(R.string.getting_track_info));
                    pDialog.setIndeterminate(true);
                    pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling when no task is running leaves the dialog cached and the
                            // pending item kept.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingAudioItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return pDialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins share to the action bar when sharing is enabled and removes it otherwise, and keeps
        // the refresh item only for expandable playlists. The refresh item is stored here so
        // startRefreshAnimation can swap its action view, and a spinner requested before the menu
        // existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);
    }

    @Override
    protected void onDestroy() {

        // Cancels any running metadata fetch and drops the pending item and the service reference;
        // unbinding already happens in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the options menu. Refresh saves the list position and expands the playlist
        // again, the repeat entries need a playlist, and stop goes to the service. Share prefers
        // the service's current track title with its shareable URI appended, then describeTrack
        // for the playlist's current item, then a listening_to text naming the app.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share a message. If a track is loaded, describe it; otherwise
                // describe the current playlist item.

                String message = "";
                String trackTitle;

                if (audioService != null && audioService.hasTrack()) {

                    trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, trackTitle);
                    }

                    // Append the link of the current item
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }

                // Create an intent to invoke the Share function

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop via the Audio Service
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item) ? true : false;
    }

    @Override
    protected void onPause() {

        // Saves the list position and playback snapshot each time the activity pauses, so
        // refreshAdapter can scroll back to it.
        super.onPause();

        // Save the current list scroll offset and selection
        savePlaybackState();

        // retainingInstance is set by onRetainCustomNonConfigurationInstance and reset here.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dlg) {
        // Fills or starts the managed dialogs each time they are shown. In the info dialog, each
        // optional section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its value is non-empty, and the title falls back to
        // track_has_no_title. For the spinner, the pending item picks the fetch: stream metadata
        // for live items, an asset metadata task for bundled files, or an HTTP task for the rest.
        super.onPrepareDialog(dialogType, dlg);
        TextView tv;

        switch (dialogType) {

            case DIALOG_TRACKINFO:

                if (!showingTrackInfo || trackInfoView == null)
                    return;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text; before layout there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    final AudioItem item = pendingAudioItem;
                    if (item != null) {

                        if (item.source.isLive()) {
                            // Fetch the stream's metadata unless the page already failed to parse
                            if (isNewUrl(item.uri)) {
                                pendingAudioItem = item;
                                DownloadHelper.Listener metadataListener = new DownloadHelper.Listener() {
                                    @Override
                                    public void onMetadata(StreamMetadata metadata) {
                                        // Null metadata records the URI in lastBadUrl, so a later
                                        // request for the same stream skips the fetch and shows
                                        // the dialog with empty metadata at once. The dialog is
                                        // still shown for this attempt.
                                        if (metadata == null) {
                                            lastBadUrl = item.uri;
                                        }
                                        showTrackInfo(item, metadata);
                                    }
                                };
                                DownloadHelper downloadTask = new DownloadHelper(metadataListener);
                                currentTask = downloadTask;
                                downloadTask.execute(new String[]{item.uri});
                                return;
                            }
                            showTrackInfo(item, StreamMetadata.empty());
                            return;
                        }

                        pendingAudioItem = item;
                        // Shared by the asset and HTTP tasks. The reported title wins when
                        // non-empty, otherwise the item's title is used, while the description
                        // always comes from the playlist item. The result is posted to the handler
                        // so the dialog work runs on the main thread.
                        MetadataListener trackInfoListener = new MetadataListener() {
                            @Override
                            public void onInfoLoaded(final TrackMetadata info) {
                                currentTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(trackInfoListener);
                            currentTask = metadataTask;
                            try {
                                // The asset path is relative to the playlist's folder, if any
                                String audioPath = item.uri;
                                String folder = playlist.folder;
                                // Example: folder music and URI track1.mp3 give music/track1.mp3;
                                // a null or empty folder leaves the URI unchanged. The path is
                                // then opened from the app's assets.
                                String trackPath = folder != null && !"".equals(folder) ? folder + "/" + audioPath : audioPath;
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                                return;
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the dialog still appears,
                                // filled by fillStreamTrackInfo with null metadata: only the item
                                // title and description.
                                ex.printStackTrace();
                                currentTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillStreamTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                                return;
                            }
                        }

                        HttpTrackInfoTask metadataTask = new HttpTrackInfoTask(trackInfoListener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // With no pending item there is nothing to fetch, so the spinner is removed;
                    // posting delays the removal until this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Synchronize the Shuffle submenu

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes each time the menu is shown. Any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int subcommand = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(subcommand);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        // Synchronize repeat mode submenu

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int subcommand = R.id.repeat_mode_off;    // default is OFF
                switch (repeatMode) {
                    case ONE_TRACK:
                        subcommand = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subcommand = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(subcommand);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // requestCode is the menu type stored by setRingtoneWithPermission, and
        // pendingTrackIndex holds the track index, not a type. The same 1/2/3 to 1/2/4 mapping
        // applies here.
        switch (requestCode) {
            // A grant completes the ringtone assignment for pendingTrackIndex with the matching
            // RingtoneManager type; a denial only leads to the reset below.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The requested operation is concluded whether it succeeded or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity comes back from the stopped state, an expandable playlist is
        // refreshed: expanded again when the manager reports EXPANDED, or reloaded when it reports
        // SAVED and the file is older than a day. Other statuses leave the current list as it is.
        if (this.playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio485386_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate needs to rebuild the track-info flow: the pending item, the last bad
        // URL, the dialog flag and fields, and the dialog's scroll offset read live from its
        // ScrollView. It also saves the refresh flags and the title text.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise
        // TrackInfoScrollY is missing and onCreate reads 0 for it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds to AudioService with a START action, registers the three local receivers if they
        // are not registered yet, and redraws the controls.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a restart from binding twice while an earlier bind has not yet
        // connected; onServiceConnected then sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.renvinor.jaelani.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.renvinor.jaelani.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renvinor.jaelani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renvinor.jaelani.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renvinor.jaelani.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renvinor.jaelani.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.renvinor.jaelani.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.renvinor.jaelani.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // If the service has not connected yet, this shows the idle defaults until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    // Unbind view components and unregister services and receivers
    @Override
    protected void onStop() {
        // Undoes onStart. It stops blinking, saves an expandable playlist unless the manager is
        // already saving, cancels the cache sync task, unbinds and unregisters the receivers. It
        // also drops cached views so they are looked up again and stops the refresh spinner.
        super.onStop();
        // The blink re-posts itself; it starts again when the service reconnects.
        stopBlink();

        if (playlistExpandable && !Audio485386_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Nullify view references
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {
        // A swatch color of -1 means there is no swatch, and the control background keeps its
        // color. The background color goes to applyThemeColors, where -1 again means falling back
        // to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Tint the player controls background
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the playlist manager's results. On LOADED and EXPANDED, the manager's current
     * playlist replaces the activity's, takes the stored repeat and shuffle modes, is synced with
     * the service and is shown. NOT_LOADED starts an expansion from resources, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist field is replaced: the service gets the new list
                // only when it had none or held the same list as the old one.
                boolean restorePlayState = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio485386_PlaylistManager.getCurrentPlaylist();

                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    // The stored modes override whatever the loaded file carried, so the
                    // indicators and playback follow the last choice made on this screen.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving right after the load writes the list back with the current modes
                    // applied.
                    savePlaylist();

                    if (restorePlayState) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlaybackUi();

                    // If the current track is paused, start blinking
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();
            }
            else if ("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Follows the LOADED path without saving, since the expand request already asked
                // the manager to save afterwards. It stops the refresh spinner even when no
                // playlist came back.
                boolean restorePlayState = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist managedPlaylist = Audio485386_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (restorePlayState) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.renvinor.jaelani.Audio485386.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra holds a PlaylistStatus name, and valueOf throws for an
                    // unknown name. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.renvinor.jaelani.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.renvinor.jaelani.extra.STATE");
                intent.getIntExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);

                // STATE carries a PlaybackState name. Preparing shows pause and zero progress with
                // the service's title. Stopped resets progress, shows play and blanks the title
                // unless it already reads no_track. Playing runs a full refresh, and Paused shows
                // play and blinks the time. The rows are redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.renvinor.jaelani.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.renvinor.jaelani.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renvinor.jaelani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text falls back to no_track. While the service is stopped, a non-empty
                // text is replaced by an empty one unless the title already reads no_track, so the
                // title cleared by the Stopped state stays clear.
                String message = intent.getStringExtra("com.renvinor.jaelani.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    // Keep the title cleared while the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);

            } else if ("com.renvinor.jaelani.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renvinor.jaelani.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.renvinor.jaelani.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the audio cache's per-track records with the files on disk and with the player's
     * state, reading the playlist and both services through its activity field. It returns whether
     * any record changed, and onPostExecute then redraws the rows unless the task was cancelled.
     * Both loops check isCancelled on each pass, so a cancel from onStop ends them early.
     */
    final class SyncCacheTask extends AsyncTask<Object, Object, Object> {
        Audio485386 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing happens without a playlist or a connected cache service. A cached flag
            // survives only when ConnectionUtils.isAvailable is true and the file exists, and
            // queued downloads start only when isWifiConnected is true.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isConnected = ConnectionUtils.isAvailable();
                boolean downloadAllowed = ConnectionUtils.isWifiConnected();

                if (activity.audioService != null) {

                    // AudioService is bound, so also reflect the player state in the cache
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uriString = item.uri;
                        boolean isMatchingTrack = item.matches(playingItem);

                        if (activity.audioCacheService.isKnown(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                            // Drop downloads whose files have gone missing
                            if (cacheItem.cached) {
                                // Example: a record marked cached whose file was deleted loses the
                                // flag. A DOWNLOADED record that is not flagged gains the flag
                                // when the file is there, or drops to NONE when it is not.
                                if (!(isConnected && activity.isCachedFilePresent(cacheItem.filename))) {
                                    activity.audioCacheService.setCachedFlag(uriString, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isConnected && activity.isCachedFilePresent(cacheItem.filename)) {
                                    activity.audioCacheService.setCachedFlag(uriString, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // PLAYING or STREAMING records that are no longer the service's
                            // current track in this playlist become STOPPED. The current track is
                            // then set to STREAMING, PLAYING or PAUSED from the service's state.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isMatchingTrack)) {
                                // The track is no longer playing
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isCurrentPlaylist && isMatchingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                }
                else {
                    // AudioService is not bound yet, so only verify the downloaded files
                    int count = activity.playlist.size();
                    // Without a bound service only the file checks run; records that pass them are
                    // skipped with continue and do not count as changes.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uriString = item.uri;
                        if (activity.audioCacheService.isKnown(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            if (cacheItem.cached) {
                                if (isConnected && activity.isCachedFilePresent(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setCachedFlag(uriString, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isConnected && activity.isCachedFilePresent(cacheItem.filename)) {
                                    activity.audioCacheService.setCachedFlag(uriString, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedObject) {
            Boolean changed = (Boolean) changedObject;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
