package com.renvinor.jaelani;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_ constants). The track, an asset in AUDIO_FOLDER or a remote file, is
 * copied into the shared storage folder for that sound type, entered in the media store as that
 * kind of sound and made the default. The outcome is broadcast locally: RINGTONE_SET or ERROR.
 * The screens have already checked storage, permissions and that the track is not live.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.renvinor.jaelani.SetRingtoneService.";
	public static final String
	EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM",
	EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER",
	EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE",
	BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET",
	BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			// An asset is found under the playlist's folder when one is set: "music" and "a.mp3"
			// open "music/a.mp3"
			InputStream in = item.isAsset() ? getAssets().open(folder != null && !"".equals(folder)
					? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream();
			String name = Uri.parse(item.uri).getLastPathSegment();
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
					: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
					: MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file, in its folder of shared storage
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(uri));
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (Exception e) {
			// Among others: a missing asset or file, no storage, no permission
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private static void copy(InputStream from, OutputStream to) throws IOException {
		try (InputStream in = from; OutputStream out = to) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
	}
}
