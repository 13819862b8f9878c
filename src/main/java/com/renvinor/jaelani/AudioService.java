package com.renvinor.jaelani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer: an asset item from the playlist's asset folder, a
 * remote file or a live stream by its URL. Screens bind it with the START or a PLAY intent, start
 * it with the actions the getters return, and follow it through local broadcasts in category
 * DEFAULT. While a track prepares or plays it runs in the foreground; the notification's tap opens
 * the playing screen, whose class name is the playlist id.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String
	ACTION_PREFIX = "com.renvinor.jaelani.audio.action.",
	BROADCAST_PREFIX = "com.renvinor.jaelani.broadcast.",
	EXTRA_PREFIX = "com.renvinor.jaelani.extra.",
	CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The created service, which the playlist managers' static hooks reach on the main thread.
	 */
	private static AudioService instance;

	/**
	 * Position in ms at which the next track starts; 0 is its beginning. The screens set it at each
	 * hand-over, and the track that starts next uses it up.
	 */
	public int startTrackIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean autoResume = true;
	/**
	 * A PLAY for a playlist this service does not hold waits here until its manager loads it.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcaster;

	/**
	 * Called by a playlist manager on its worker thread after a fresh load. A PLAY waiting for this
	 * playlist id then plays its track from it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;

				if (service != null && loaded != null && loaded.id != null &&
						loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager on its worker thread with a playlist it has just expanded. A
	 * stopped service that holds this playlist takes the expanded one, so its added tracks play.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;

				if (service != null && service.state == PlaybackState.Stopped &&
						service.playlist != null && service.playlist.isSameAs(expanded)) {
					service.playlist = expanded;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();

		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * START only creates the service. PLAY plays TRACK_INDEX; with a PLAYLIST_ID this service does
	 * not hold, it fires PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded brings that playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// A later PLAY replaces one that waits.
			pendingPlaylistId = null;

			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

				try {
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (playlist != null && getNextAction().equals(action)) {
			moved(playlist.advance(Playlist.AdvanceReason.MANUAL));
		} else if (playlist != null && getPreviousAction().equals(action)) {
			moved(playlist.previous());
		}

		return START_NOT_STICKY;
	}

	/**
	 * After next or previous, the new current item plays unless the service is stopped; stopped, it
	 * says so again, for the screens redraw their list on that and show the item that PLAY starts.
	 * At an end of the list that does not repeat nothing moves, and the track goes on.
	 */
	private void moved(boolean moved) {
		if (moved && state != PlaybackState.Stopped) {
			prepare(playlist.getCurrentItem());
		} else if (moved) {
			setState(PlaybackState.Stopped);
		}
	}

	/**
	 * The paused current item resumes unless setAutoResume(false) came since the last PLAY; any
	 * other item starts from startTrackIndex.
	 */
	private void play(int index) {
		boolean resume = autoResume;
		autoResume = true;

		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		if (resume && state == PlaybackState.Paused && index == playlist.getCurrentIndex() &&
				AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playlist.setCurrentIndex(index);
			prepare(playlist.getItem(index));
		}
	}

	private void prepare(AudioItem item) {
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));

		try {
			if (item.isAsset()) {
				// Asset paths are joined to the playlist folder when one is set.
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ?
						item.uri : folder + "/" + item.uri);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					player.setDataSource(afd);
				} else {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}

				afd.close();
			} else {
				player.setDataSource(item.uri);
			}

			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startTrackIndex > 0) {
			mp.seekTo(startTrackIndex);
			startTrackIndex = 0;
		}

		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The end of a track moves on as the playlist's repeat and shuffle modes say, or stops at the
	 * end of the list.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			prepare(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stops, then broadcasts ERROR with a message naming the track.
	 */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
				getString(R.string.unable_to_play, getTrackTitle())));
	}

	private void stop() {
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Stores the state in the service's playlist too, so the screens sharing it show it. Preparing
	 * and playing keep the service in the foreground; paused leaves the notification, stopped
	 * removes it.
	 */
	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null) {
			playlist.playbackState = newState;
		}

		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(newState == PlaybackState.Stopped);
		}

		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name()));
	}

	private Notification buildNotification() {
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);

		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
	}

	private void broadcast(Intent intent) {
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * False makes the next PLAY start the paused current item over instead of resuming it.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * The item last prepared, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	/**
	 * True while a prepared track is playing or paused.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * In ms, -1 without a track.
	 */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms, -1 without a track or when unknown.
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
					.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/**
	 * True while a track is being prepared or played, whichever playlist it is on.
	 */
	public boolean isActive() {
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	/**
	 * True when the current item comes over the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}
}
