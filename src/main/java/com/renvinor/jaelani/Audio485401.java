/*
 * Runs an audio playlist screen. It shows a Playlist in a RecyclerView and binds to AudioService
 * for playback. It keeps a control bar (seek bar, times, title, transport buttons, shuffle and
 * repeat indicators) in step with the service through local broadcasts and a once-a-second
 * progress poll. The playlist is either built in place from track resource arrays or loaded,
 * expanded and saved by Audio485401_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver and are handed on to the service so both work from the same list.
 * Buttons, the options menu and per-track context menus become intents or direct calls to
 * AudioService, AudioCacheService and SetRingtoneService, with storage and write-settings
 * permission steps in front of setting sounds. onStart binds the player and registers the
 * receivers, and onStop saves, unbinds and unregisters them.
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
import android.content.res.Resources;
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
 * Serves as its adapter's track-select and context-menu listener and as the click listener for
 * every control-bar button.
 */
public class Audio485401 extends AndromoActivity implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance shares one resolver; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * -1 means unresolved; onCreate fills it from AppColors.getAccentColor, and the share
     * fallbacks pass it to AppColors.getAppName.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved and
     * restored across recreation, and comparing it with the no_track string decides whether
     * updatePlayerUi and the receiver overwrite or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Almost every control
     * checks it for null, because binding is asynchronous and the screen can be used before the
     * service connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means no pending request. Codes 1, 2 and 3 stand for ringtone, notification and alarm;
     * with pendingTrackIndex they carry the choice across the permission prompt or the system
     * settings screen and are reset to -1 once handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default ARGB tint, white with alpha 0xdf; applyThemeColors replaces it from the theme or the
     * toolbar swatch and derives secondaryColor from it.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * playerBound is set only once onServiceConnected runs, while bindRequested is set as soon as
     * bindService is called, so onStart and playTrack don't bind twice while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean playerBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * Each flag gates one context-menu entry in onContextMenuCreate and its handler in
     * onContextItemSelected; shareMenuEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink so successive runs alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    private CacheListener cacheOperation;
    private CacheSyncTask cacheSyncTask;
    /**
     * Built with the default constructor, so it posts to the looper of the thread that creates the
     * activity; showTrackInfo and the track-info error paths post through it so dialogs are
     * changed on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if none. Together with
     * autoPlayPending it is consumed by whichever of onServiceConnected or updateList first sees
     * both a playlist and a connected service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh animation is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts it. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the track resource arrays describe a playlist that the playlist manager service must
     * expand rather than one built in place. It drives loading in onCreate, reloading in onRestart
     * and saving in onStop.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * State of the track-info dialog (id 2): onPrepareDialog reads these to fill, show or hide
     * each section, and onSaveInstanceState stores them so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile, so a write on any thread is visible to the thread calling isNewUrl. A
     * live item whose URL equals it gets empty metadata without a fetch.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). Non-null means a fetch
     * is wanted or running; it is saved as a Parcelable so a recreated activity restarts the fetch
     * when dialog 3 is prepared again.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The activity's playlist. When onServiceConnected finds the same list in the service, this
     * field is replaced by the service's instance, so both then share one object and its current
     * index.
     */
    private Playlist playlist;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Looked up lazily; set to null in playTrack and onStop so the next lookup is fresh and
     * updatePlayerUi refreshes the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Found again on each updatePlayerUi call and nulled in onStop; progressUpdater and the
     * receiver skip seek-bar updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Refresh menu item, or null when the menu is not built or the action was removed; the refresh
     * animation swaps its action view.
     */
    private MenuItem refreshItem;

    /**
     * Each run flips the current-time label between visible and invisible, giving a blinking clock
     * while paused. It does nothing until currentTimeView has been looked up, and stopBlinking
     * leaves the label visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service once per second. It re-posts itself
     * only while the service reports playing, so after a pause or stop the loop ends at its next
     * run; updatePlayerUi schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int progress;
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            progress = audioService.getPosition();
            // -1 is the service's no-position value: the bar is handed -1, which ProgressBar
            // clamps to its minimum, and the label shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Receives the bound AudioService and reconciles it with the activity's playlist: it hands the
     * playlist over when the service has none, adopts the service's copy when both hold the same
     * list, and then consumes any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Playlist currentPlaylist;
            ServiceBinder binder = (ServiceBinder) service;
            // get() can yield null, which is why each use below checks audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            // Runs before the playlist hand-off, so the controls first reflect whatever the
            // service held when binding completed.
            updatePlayerUi();
            // A paused service playing this list restarts the blinking clock that onStop turned
            // off.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                currentPlaylist = audioService.getPlaylist();
                // An empty service receives this playlist, starting from index 0 with auto-resume
                // off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Same list already in the service: the activity takes the service's object so
                    // its current index and state follow the service, and the adapter is pointed
                    // at that object.
                    playlist = currentPlaylist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit AutoPlayTrack wins over the generic pending flag, which plays track
                // 0. Both stay untouched while the playlist is still null, leaving them for
                // updateList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it records the service, then calls switchFile
     * and after it loadAndMerge with this activity's own cache file name, in that order every
     * time.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio485401_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache operation is dropped along with the connection.
            cacheOperation = null;
        }
    };

    /**
     * Builds the share text for one item. With a title, non-empty album, artist and year are added
     * in brackets in that order, comma-separated: title Song, no album, artist Ann and year 1999
     * give "Song (Ann, 1999)". Shareable items then get a space and their URI appended. The result
     * is wrapped in the listening_to format string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Streams also share their URL
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Untitled item: the bare URI is used, and with no URI either the text stays
                // empty, so listening_to is formatted with an empty argument.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request as pending, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * starting SetRingtoneService. When already granted it acts at once and clears the pending
     * values. Otherwise the system prompt is shown, after an explanatory dialog if the platform
     * asks for a rationale, and onRequestPermissionsResult finishes the job using
     * pendingTrackIndex.
     */
    private void setAudioAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          // OK keeps the pending values for
                                          // onRequestPermissionsResult; Cancel or any other button
                                          // drops them.
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The pending code doubles as the permission request
                                                  // code, so onRequestPermissionsResult can map it
                                                  // back to a sound type.
                                                  ActivityCompat.requestPermissions(Audio485401.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                  break;
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
     * milliseconds (callers pass one day or 0). The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED local broadcast; the latter makes PlaylistManagerReceiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485401.PlaylistManager.action.LOAD", // action
                null, // uri
                this, // context
                Audio485401_PlaylistManager.class); // cls
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", "Audio485401_playlist.json");
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. With metadata other than the shared empty
     * instance (compared by reference), the title gains the stream description after a blank line,
     * and the status text lists online state, current and unique listeners, peak, maximum and
     * bitrate, one per line. Without metadata only the title is set. Artist, album and year are
     * cleared so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String text;
        String newline = System.getProperty("line.separator");
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value counts as online.
            text = getString(metadata.online != 0 ? R.string.metadata_status_online :
                                 R.string.metadata_status_offline) + newline;
            text += getString(R.string.metadata_current_listeners,
                              metadata.currentListeners,
                              metadata.uniqueListeners) + newline;
            text += getString(R.string.metadata_peak_listeners,
                              metadata.peakListeners) + newline;
            text += getString(R.string.metadata_max_listeners,
                              metadata.maxListeners) + newline;
            text += getString(R.string.metadata_bitrate,
                              metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called once stream metadata is ready. The task fields are cleared at once, and the dialog
     * work is posted to the handler so that removing the progress dialog (id 3), filling the
     * fields and showing the info dialog (id 2) happen on the handler's thread, in that order.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3); // dismiss
                    fillTrackInfo(item, metadata);
                    // Each new info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shows a shuffle mode: SEQUENTIAL and any unknown value get the shuffle icon in the secondary
     * tint, while SHUFFLE keeps the current drawable and gets the primary tint. Nothing happens
     * when the indicator view is absent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, persists it
     * under PLAYLIST_MODE and shows displayText as a toast when given. Menu callers pass null, so
     * no toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        Playlist currentPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is shuffled only when isEquivalentTo says it differs from the
            // activity's list; the activity's list was shuffled just above, so an equivalent list
            // is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.isEquivalentTo(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Picks icon and tint from the repeat mode: OFF uses the repeat icon in the secondary tint,
     * ONE_TRACK the repeat-one icon in the primary tint, ALL_TRACKS the repeat icon in the primary
     * tint; unknown values look like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        Resources res;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            res = getResources();
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the playlist, redraws the indicator, persists
     * REPEAT_MODE synchronously and shows displayText when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Builds a two-button dialog. The same click listener serves both buttons, so callers tell
     * them apart by the which argument; back presses and outside taps go to onCancelListener
     * instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    /**
     * The pause button is visible only when the service is playing and its playlist is the
     * activity's; every other case shows play. Both views are looked up lazily and skipped when
     * absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean correctTrack = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (correctTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (correctTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI that differs from lastBadUrl; while lastBadUrl is null, every
     * non-null URI counts as new.
     */
    private boolean isNewUrl(String uri) {
        return (uri != null && ! uri.equals(lastBadUrl));
    }

    /**
     * Used when the app may not change system settings. It records the pending request and asks
     * the user; OK opens the system write-settings screen for this package with request code 50,
     * and onActivityResult resumes from there. Cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent;
                                          intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.renvinor.jaelani"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    // Keeps the service's current track in step with a newly loaded playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist; otherwise the new
        // playlist ends up in the service unless the early return below fires.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // matchesPlaylist compares against the activity's current playlist field, not
                // newPlaylist. Callers reassign the field before calling this method, so the check
                // is made against the playlist that was just loaded.
                if (!servicePlaylist.matchesPlaylist(playlist)) {
                    // When the service's list is unrelated to the new one, the method returns
                    // without handing anything over, so the service keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is actually on; otherwise that item is searched in the new list, first as an
                    // item and then by URI. If the service plays the track sitting at index 2 of
                    // the new list, index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when matchesPlaylist was true, so the rows show the service's
                // current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // startTrackIndex is reset to 0 each time the service receives a playlist from this
            // activity. Every other hand-off in this class does the same.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * One Toast object is created on first use and reused, so a new message replaces the text of
     * the one on screen. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Lazy-create the toast
            if (toast == null) {
                toast = Toast.makeText(this,
                                       "",
                                       Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means that no colour was given, so the primary colour is taken from the
     * toolbar theme. If there is no toolbar theme, primaryColor keeps its previous value, starting
     * at 0xdfffffff.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor starts equal to the primary and is tinted further only when a toolbar
        // theme exists.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Tint it further for controls
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        // Transport buttons and the title and time labels take the primary colour; the shuffle and
        // repeat indicators take the secondary colour. Missing views are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after a series of checks, each failure giving a long
     * toast: external storage must be mounted, a playlist and a valid index must exist, and the
     * item must not be a live stream. The service receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        AudioItem trackItem = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a telephony radio; notification and alarm
                        // sounds are allowed on any device.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renvinor.jaelani.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.renvinor.jaelani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renvinor.jaelani.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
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
     * Starts playback of one row. The playlist's current index is set first and the item is read
     * from the adapter; only when that item exists and the service is connected is the playlist
     * handed over and a play intent with TRACK_INDEX sent.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), // action
                                           null, // uri
                                           this, // context
                                           audioService.getClass()); // cls
                intent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", trackIndex); // trackIndex
                startService(intent);
                // Clearing the cached title view makes updatePlayerUi take the service's track
                // title, because it tests trackTitleView for null.
                trackTitleView = null;
                // startService keeps the service running apart from any binding; without a binding
                // one is requested with the same intent, and the UI update then happens in
                // onServiceConnected.
                if (! playerBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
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

    /**
     * Returns audio_event.
     */
    private static String getEventName() { // analytics
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException. Callers here pass only the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later no_track
     * comparisons see the latest title.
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
     * Rebuilds the playlist from the track resource arrays through the playlist manager service. A
     * playlist carrying the folder, the stored shuffle and repeat modes and this class name as its
     * id is registered with the manager before the EXPAND intent is sent, and the manager is asked
     * to save after expanding. The refresh animation runs until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485401.PlaylistManager.action.EXPAND", // action
                                   null, // uri
                                   getApplicationContext(), // context
                                   Audio485401_PlaylistManager.class); // cls
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio485401/playlist_917071_781143_485401";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio485401_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485401_track_files);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485401_track_titles);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485401_track_descriptions);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485401_track_types);
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", "Audio485401_playlist.json");
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and otherwise
     * swapping its playlist, then scrolls to the saved listIndex. With both playlist and service
     * present it also settles any pending autoplay.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, // context
                                                     this, // trackSelectListener
                                                     this, // contextMenuListener
                                                     playlist, // playlist
                                                     R.layout.audio_list_row_audio485401)); // layout
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: preparing, or paused on a different
                // list. A service paused on another screen's playlist is switched to this track,
                // while a service that is playing, stopped, or paused on this playlist is left
                // alone.
                if (audioService.isPreparing() || audioService.isPaused() && ! isCurrent) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when nothing was played, so autoplay is tried only
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && ! isCurrent) {
                    playTrack(0);
                }
            } else {
                // No autoplay request, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences, which is keyed by
     * the activity class and holds listIndex and player state, its name does not depend on this
     * class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renvinor.jaelani.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored; the playlist and service
     * fallbacks apply only if no preferences object is returned. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex (0 when none is fully visible), plus the
     * playlist's playback state name and current index. Nothing is saved before the layout manager
     * exists. updateList reads listIndex back.
     */
    private void savePlaybackState() {
        int firstItem;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    // Save scroll position
                    editor.putInt("listIndex", firstItem);
                    // Save player state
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
     * True only when the service is connected, the activity has a playlist and isSameAs says the
     * service holds the same list. Most UI updates and every receiver callback for the service are
     * gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 write access to system settings is granted at install, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (
            telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
        );
    }

    /**
     * Replaces the refresh action with an indeterminate ProgressBar. If the menu item doesn't
     * exist yet, the request is remembered in progressWhenReady and honoured by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Zeroes the seek bar, looking it up when needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Restores the refresh action's normal view and cancels any deferred start.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Synchronises the controls with the service. When the service plays this playlist it enables
     * the seek bar, sets its range to the track duration, shows position and total time, fills the
     * title when needed and schedules progressUpdater while playing. Otherwise every control is
     * reset to the no-track state and the rows are redrawn. Called from onStart,
     * onServiceConnected, playTrack and the receivers.
     */
    void updatePlayerUi() {
        int duration, position;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when the view was not cached,
                    // nothing was shown, or it shows no_track; an error message set by the
                    // receiver otherwise stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle()); // sets statusText
                    }
                    position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only user drags seek, and only while
                // the service still plays this playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No player here
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the current playlist with the playlist manager and asks it to write the JSON file;
     * the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renvinor.jaelani.Audio485401.PlaylistManager.action.SAVE", // action
                                   null, // uri
                                   this, // context
                                   Audio485401_PlaylistManager.class); // cls
        intent.putExtra("com.renvinor.jaelani.PlaylistManager.extra.FILENAME", "Audio485401_playlist.json");
        Audio485401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once the time label has been looked up, and leaves it visible whichever phase the
     * blink was in.
     */
    void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            // Invalid position
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected decodes. Group 6 (track info) needs a non-null item,
     * group 1 (ringtone) also needs a phone, and groups 2, 3 and 4 depend only on their flags. An
     * invalid position yields an empty menu.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485401_activity_title);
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
        // Parent activity class names come from a string-array resource.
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

    /**
     * Request code 50 returns from the write-settings screen. The result code is not consulted:
     * canWriteSettings is checked again, and when granted the pending request resumes through the
     * storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAudioAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Silently assume the user means "No"
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // super runs for every request code, after the case handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index
     * (0 without a playlist); pause and stop send the matching action. Previous and next go to the
     * service only when it plays this playlist. The shuffle indicator toggles and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent intent;
        int currentIndex;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), // action
                                        null, // uri
                                        this, // context
                                        audioService.getClass()); // cls
                    currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", currentIndex); // trackIndex
                    intent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), // action
                                        null, // uri
                                        this, // context
                                        audioService.getClass()); // cls
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), // action
                                        null, // uri
                                        this, // context
                                        audioService.getClass()); // cls
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), // action
                                        null, // uri
                                        this, // context
                                        audioService.getClass()); // cls
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing this list: only the playlist's cursor moves and the rows are
                    // redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), // action
                                        null, // uri
                                        this, // context
                                        audioService.getClass()); // cls
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored preference, not on the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Dispatches a per-track menu action. The item id is the row position and the group id picks
     * the action. A break ends at the final return true, so the event counts as handled even when
     * a guard skipped the action; only NO_POSITION and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        AudioItem trackItem;
        Intent intent;
        position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            // No position specified
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Track info: the item is stored first, then dialog 3 is shown, and onPrepareDialog
            // starts the fetch from gettingTrackInfoItem.
            case 6:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        gettingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 1 to 3 go through the write-settings step first when that permission is
            // missing, and then through the storage-permission step, before the sound is set.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Share uses getListeningText, falling back to the app name in the listening_to format
            // if the text is empty.
            case 4:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppColors.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download then play: only remote, non-live items qualify. A PLAY intent for
            // AudioService, carrying the index, playlist id, manager prefix and title plus a
            // PendingIntent that reloads this playlist, is wrapped in its own PendingIntent for
            // the cache service to fire once the download finishes.
            case 11:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                        // Distinct request codes matter because the system treats PendingIntents
                        // with equal intents and request codes as one, whatever their extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentList = playlist;
                        String title = trackItem.title;
                        PendingIntent pendingIntent;
                        // Create the Intent to issue while starting to play the selected item
                        Intent playIntent = new Intent("com.renvinor.jaelani.audio.action.PLAY", // action
                                                       null, // data
                                                       this, // packageContext
                                                       AudioService.class); // cls
                        playIntent.putExtra("com.renvinor.jaelani.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_MANAGER_PREFIX", Audio485401_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renvinor.jaelani.extra.TITLE", title);
                        }
                        // Intent to use to re-load the current playlist
                        Intent loadIntent = Audio485401_PlaylistManager.buildLoadIntent(this, "Audio485401_playlist.json");
                        pendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.renvinor.jaelani.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        // Create the PendingIntent to issue once the cache service
                        // finishes downloading the selected track
                        pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri,
                                                                     false,
                                                                     true, // true=autoPlay
                                                                     pendingIntent);
                            } else {
                                intent = new Intent("com.renvinor.jaelani.AudioCache.action.DOWNLOAD",
                                                    null, // uri
                                                    getApplicationContext(), // context
                                                    AudioCacheService.class); // cls
                                intent.putExtra("com.renvinor.jaelani.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY", true);
                                intent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Download only, under the same remote, non-live rule, with autoplay off.
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            intent = new Intent("com.renvinor.jaelani.AudioCache.action.DOWNLOAD", // action
                                                null, // uri
                                                getApplicationContext(), // context
                                                AudioCacheService.class); // cls
                            intent.putExtra("com.renvinor.jaelani.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.renvinor.jaelani.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the connected cache service; there is no intent path here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 16 and group 17 pause or stop whatever the service is playing. The intent
            // carries no index, so the position only gates the action through isCurrentItem.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentItem(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentItem(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets a track's saved progress to 0. If the row is the service's current item of
            // this playlist, the service also seeks to 0 and will start from the beginning;
            // otherwise only the cache record changes, and only while the cache service is
            // connected. Rows are redrawn when anything was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                        // Set startTrackIndex so if user plays it, it will start from the beginning
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            intent = new Intent("com.renvinor.jaelani.AudioCache.action.DELETE", // action
                                                null, // uri
                                                getApplicationContext(), // context
                                                AudioCacheService.class); // cls
                            intent.putExtra("com.renvinor.jaelani.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the screen: it inflates the control bar from its ViewStub, attaches click listeners,
     * sets up the list, restores saved dialog and menu state, decides on autoplay and starts
     * getting the playlist. It then sets the volume stream, loads the ad and applies theme
     * colours. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio485401_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The stub is hidden if inflation yields no view.
            if (stub.inflate() == null) {
                // ViewStub was not converted!
                stub.setVisibility(View.GONE);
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
        View view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        boolean showingInfo = false;
        // Restores what onSaveInstanceState wrote; an item whose info was being fetched counts as
        // showing info for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is wanted only on a fresh start that did not come from the
        // notification; recreation or a notification tap leaves current playback alone.
        if (savedInstanceState == null && ! fromNotification) {
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }
        // While the manager is still loading, no new load is sent; the result arrives through
        // PlaylistManagerReceiver once onStart registers it, and the refresh animation resumes if
        // that work is an expansion.
        if (Audio485401_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio485401_track_types, R.array.Audio485401_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio485401_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists are loaded from the saved file; fixed ones are built right here
            // from the resource arrays with the stored modes and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485401_track_types, R.array.Audio485401_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, re-expanding it when older than a day
                needRefresh = true;
                loadPlaylist((showingTrackInfo || showingInfo) ? 0L : 86400000L); // 1 day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio485401/playlist_917071_781143_485401";
                expander = expander.withResources(this, // context
                                                  R.array.Audio485401_track_files, // filenames
                                                  R.array.Audio485401_track_titles, // titles
                                                  R.array.Audio485401_track_descriptions, // descriptions
                                                  R.array.Audio485401_track_types); // types
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress dialog shown while track info is fetched; cancelling
     * it cancels the task and removes the dialog, so the next showDialog(3) builds and prepares a
     * fresh one. Dialog 2 is the info dialog; its view is kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows share as an action button when enabled, or removes it. The refresh item is kept only
     * when needRefresh is set, stored for the refresh animation, and animated now if a start was
     * deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share); // remove unneeded menu item
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh); // remove unneeded menu item
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference, so later callbacks find no
     * service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Share prefers the service's current track, adding the URI of a
     * shareable item, even when that track belongs to another playlist; without a track it uses
     * the playlist's current item, then the app name. Repeat items need a playlist; shuffle items
     * leave done false, so super also sees them. Refresh saves scroll state before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        boolean done = false;
        switch (item.getItemId()) {
            // This item shows the no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.share:
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    trackText = getListeningText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                                          AppColors.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                done = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            default:
                break;
        }
        if (! done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Scroll position and playback state are saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown: each section's heading,
     * divider and text appear only when its field is non-empty, and an empty title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (! showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                      getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // This starts the metadata fetch for gettingTrackInfoItem when the progress dialog is
            // prepared. It also runs again when the dialog is restored after recreation. Live
            // items are fetched only when their URL differs from lastBadUrl; otherwise empty
            // metadata is shown at once.
            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewUrl(item.uri)) {
                            gettingTrackInfoItem = item;
                            // Live stream: a status-page request goes to the item's URL, and the
                            // listener is given the item it reports for.
                            DownloadHelper task = new DownloadHelper(new Audio485401_StatusPageListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        // Local items are read from the app's assets. A non-empty playlist folder
                        // is put in front, so folder "F" with url "a.mp3" opens "F/a.mp3". While
                        // the playlist is still loading, the folder is the one it is built with.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(new Audio485401_TagsListener(this, item));
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder :
                                        "Audio485401/playlist_917071_781143_485401";
                                if (folder != null && ! "".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and a
                                // tag-less info dialog is posted for the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio485401_TrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            // Remote non-live items have their tags fetched over HTTP.
                            HttpTrackInfoTask task = new HttpTrackInfoTask(new Audio485401_TagsListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, for example after a cancel, the progress dialog is removed, with
                    // a toast, on the next handler turn instead of during its own preparation.
                    if (handler != null) {
                        handler.post(new Audio485401_TrackInfoError(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes; an
     * unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are those used by setAudioAsSoundWithPermission, and only the first
     * grant result is looked at. Pending values are cleared whatever the outcome, including for
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status runs the expansion
     * again, SAVED reloads with a one-day limit, and other statuses do nothing. AdManager.reset
     * runs before either.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio485401_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same day used in onCreate.
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
     * view only while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless bound or already binding; BIND_AUTO_CREATE
     * creates the service if needed, and onServiceConnected completes setup later. Each receiver
     * is created and registered once, matching the unregistering in onStop. updatePlayerUi runs
     * before the asynchronous connection with whatever audioService holds, and onServiceConnected
     * calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! playerBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.renvinor.jaelani.audio.action.START", // action
                                       null, // uri
                                       this, // context
                                       AudioService.class); // cls
            intent.putExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
            bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Local broadcasts stay inside this app's process.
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
            IntentFilter intentFilter = new IntentFilter("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart: stops the blink, saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds and unregisters all receivers. The
     * cached title view and seek bar are dropped so they are looked up afresh, and the refresh
     * animation is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink re-posts itself; it starts again when the service reconnects.
        stopBlinking();
        if (playlistExpandable && !Audio485401_PlaylistManager.isSavingOrExpanding(this)) {
            // Save changes
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary colour of -1 leaves the bar background unchanged. The swatch's secondary colour
     * becomes the primary tint through applyThemeColors, where -1 means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout for this screen, supplied to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * BROADCAST RECEIVERS
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to AudioService broadcasts, but only while the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.renvinor.jaelani.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renvinor.jaelani.extra.STATE");
                intent.getIntExtra("com.renvinor.jaelani.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; Enum.valueOf throws
                // otherwise, including when the extra is missing.
                state = AudioService.PlaybackState.valueOf(stateName);
                // Paused starts the blink; Preparing shows the new title and zeroes progress;
                // Playing runs a full updatePlayerUi; Stopped zeroes progress and blanks the title
                // unless it already reads no_track. Rows are redrawn after each state change.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renvinor.jaelani.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra shows position 0.
                    int seekPosition = intent.getIntExtra("com.renvinor.jaelani.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renvinor.jaelani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renvinor.jaelani.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, non-empty text is
                // replaced by an empty title unless the current title is no_track: a stopped
                // service showing "Song" that sends "Other" ends with an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.renvinor.jaelani.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renvinor.jaelani.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; TRACK_CHANGED passes the filter but changes nothing
                // here. A null message leaves the title alone.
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
            if (!"com.renvinor.jaelani.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renvinor.jaelani.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists produced by the playlist manager service and hands them on to the list and
     * the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the previous
                // playlist; a service holding no playlist also counts as current.
                boolean isCurrent = (
                    audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)
                    )
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's playlist gets the stored modes, is aligned with the service, shown
                // with fresh indicators and saved back.
                Playlist localPlaylist = Audio485401_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isCurrent) {
                        // The player is playing our playlist, so hand it the reloaded one
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, and the refresh animation stops
                // even when the manager has no playlist.
                boolean isCurrent = (
                    audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)
                    )
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio485401_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        // The player is playing our playlist, so hand it the expanded one
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored. For ERROR only ERROR_EXPANDING needs action, ending
                // the refresh animation; the status string must name a PlaylistStatus constant or
                // valueOf throws.
                String statusValue = intent.getStringExtra("com.renvinor.jaelani.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Background pass that reconciles cache records with files on disk, network state and the
     * service's current track. The activity field must be set before execute, since every step
     * reads through it. doInBackground returns whether any record changed, and onPostExecute
     * redraws the rows if so and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio485401 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            int i, count;
            AudioItem currentAudioItem, item;
            boolean currentTrack;
            String url;
            CacheItem cacheItem;
            boolean isConnected;
            boolean isWifiConnected;
            // Local flag that shadows the activity's needRefresh field; it only records whether
            // any row needs redrawing.
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity is sampled once for the whole pass.
                isConnected = ConnectionUtils.isAvailable();
                isWifiConnected = ConnectionUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (! isCurrentPlaylist) {
                        // When the service plays another list, isCurrentPlaylist is false, so the
                        // current-track block at the end is skipped for every row.
                        currentAudioItem = AudioItem.empty();
                    } else {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    count = activity.playlist.size();
                    for (i = 0; i < count; i++) {
                        // Cancellation is checked before each row, so onStop's cancel ends the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            currentTrack = item.matches(currentAudioItem);
                            // Check for previous cached item
                            if (activity.audioCacheService.isKnown(url)) {
                                // getItem is only called after isKnown(url) returns true, so
                                // cacheItem is treated as non-null here.
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item loses its cached flag unless the network is
                                // connected and its cache file exists on disk. A missing or empty filename
                                // counts as no file.
                                if (cacheItem.cached) {
                                    if (!isConnected || !(activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED item is marked cached only when the
                                    // network is up and its file exists. Otherwise its state drops back to
                                    // NONE. Either way the row is redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isConnected && (activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())) {
                                            activity.audioCacheService.setCachedFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading only while
                                // Wi-Fi is connected. A PLAYING or STREAMING entry that
                                // is not the service's current track is reset to STOPPED.
                                if (isWifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    // Download
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isCurrentPlaylist && currentTrack)) {
                                    // A row left PLAYING after the service moved to another track
                                    // is set to STOPPED here; the block below then marks the
                                    // service's actual track.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // Check for current track item last so we
                            // override any change caused by the cached code above
                            if (isCurrentPlaylist && currentTrack) {
                                // Playing sets STREAMING or PLAYING depending on whether the
                                // service streams; paused sets PAUSED; any other service state
                                // leaves the record as the checks above left it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                                             CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                                                         CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag and DOWNLOADED checks run; queue and
                    // play states are left alone.
                    count = activity.playlist.size();
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            // Check for previous cached item
                            if (activity.audioCacheService.isKnown(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(isConnected && (activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists()))) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && (activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists())) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask type passes results as Object.
            return Boolean.valueOf(needRefresh);
        }
        @Override
        protected final void onPostExecute(Object result) {
            boolean needRefresh = ((Boolean) result).booleanValue();
            // A cancelled task never redraws, even when records changed.
            if (! isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
