/*
 * Runs SetRingtoneService's intent handling synchronously and collects the local broadcasts it
 * sends. It checks that an asset missing from the folder yields only an error and leaves the alarm
 * sound unchanged.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The asset folder passed with the item; the item's uri is resolved inside it.
	 */
	private static final String FOLDER = "Audio485373/playlist_917071_781143_485373";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the action names of the RINGTONE_SET and ERROR broadcasts, in the order they were
	 * heard for this one request.
	 */
	private List<String> set(String uri, int type) {
		final List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", AudioItem.Source.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// handleIntent() runs onHandleIntent on the test thread, so the service's work is finished
		// when it returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Idling the main looper delivers the queued local broadcasts before the list is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void missingAssetIsAnError() {
		// The only broadcast is ERROR; RINGTONE_SET never comes.
		assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), set("missing.mp3", RingtoneManager.TYPE_ALARM));
		// A failed set leaves the alarm default unset, so it stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
