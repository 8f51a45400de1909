/*
 * Drives the set-as-sound and share items of Audio587846's row context menu end to end. setUp
 * starts the stub server, mounts external storage, grants write permission, installs the in-test
 * media store under both media authorities, opens the launcher screen and records every result
 * broadcast of SetRingtoneService. Each test picks a menu item by row and group, runs the service
 * the screen started, then checks the broadcast, the inserted media row, the copied file and the
 * system default. Refusal tests instead check the toast and that no SetRingtoneService was
 * started. As the asserted types show, groups 1 to 4 are ringtone, notification, alarm and share.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * Set as ringtone, notification sound or alarm, and share, through Audio587846's row context menu
 * (rows: 0 Sunrise and 1 Rain are assets, 2 a remote file on the stub server, 3 and 4 the feed's
 * episodes, 5 a live stream).
 * The media store is a small in-test provider, as the device has one. The screen is tall enough to
 * lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RingtoneTest {
	private Application app;
	private Audio587846 activity;
	/**
	 * The actions of the local broadcasts received, in arrival order; a success test expects
	 * exactly one, ACTION_RINGTONE_SET.
	 */
	private final List<String> outcomes = new ArrayList<>();

	/** Keeps what the service inserts and answers the MIME type RingtoneManager asks for. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The inserted values, in insert order; the row at list index i answers to id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the new row count, so the first insert gets id 1, the id the default-sound
			// check expects.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public String getType(Uri uri) {
			// Reverses the id rule: id 1 reads rows.get(0) and reports the MIME type stored there.
			// An id that was never inserted falls outside the list and throws.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	private MediaStoreProvider media;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StubServer.start(StubServer.PORT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		media = new MediaStoreProvider();
		// Both the plain and the "0@"-prefixed authority resolve to this one instance, so inserts
		// and type lookups land on the same list whichever form a URI uses.
		ShadowContentResolver.registerProviderInternal("media", media);
		ShadowContentResolver.registerProviderInternal("0@media", media);

		// AudioService is prepared before the activity is built, and the services the screen
		// started during setup are run right after it.
		AudioService service = StartedServices.bindAudioService();
		activity = Robolectric.buildActivity(Audio587846.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		StartedServices.run(service);

		// Success and error actions both go into outcomes, so a test can assert that exactly one
		// of them arrived.
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				outcomes.add(intent.getAction());
			}
		}, filter);
	}

	private static void idle() {
		// Runs the queued main-looper work, such as the local broadcast delivery and the toasts
		// that follow a chosen item or a service run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row's context menu item of the group, as a long press offers it. */
	private MenuItem menuItem(int row, int group) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Building the row's context menu stands in for a long press. The first item of the
		// requested group is returned, and a row without one fails with an AssertionError.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no item of group " + group + " on row " + row);
	}

	private void choose(MenuItem item) {
		// The item goes straight to the activity's handler, and idle then runs what it posted.
		activity.onContextItemSelected(item);
		idle();
	}

	private void choose(int row, int group) {
		choose(menuItem(row, group));
	}

	/** Runs the SetRingtoneService the screen started, as the system would. */
	private void runRingtoneService() {
		// Skips intents started for other services until SetRingtoneService's turns up. The tests
		// rely on the screen having started it; a null from getNextStartedService ends the test
		// with an exception.
		Intent intent = shadowOf(app).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
			intent = shadowOf(app).getNextStartedService();
		}
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		// onHandleIntent is called directly on the test thread, so the work is done before idle
		// delivers the resulting broadcast.
		service.onHandleIntent(intent);
		idle();
	}

	/**
	 * Expects exactly one success broadcast and a first media row whose DATA is the copy in the
	 * type's public folder, with the expected length. The two flags must match the type: for
	 * TYPE_ALARM, IS_RINGTONE is false and IS_ALARM is true. The system default for the type must
	 * point at external audio id 1, the first insert.
	 */
	private void assertDefaultIsCopiedTrack(int type, String folder, String fileName, long size) {
		assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), outcomes);
		ContentValues row = media.rows.get(0);
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), fileName), copy);
		assertEquals(size, copy.length());
		assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
		             RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	private long assetSize(String name) throws Exception {
		// Assets are read under audio/, and the descriptor length is the asset's byte size, which
		// the copy must equal.
		try (AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name)) {
			return fd.getLength();
		}
	}

	@Test
	public void ringtoneFromAnAsset() throws Exception {
		choose(0, 1);
		runRingtoneService();
		assertDefaultIsCopiedTrack(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
		                           "sunrise.wav", assetSize("sunrise.wav"));
	}

	@Test
	public void notificationSoundFromARemoteFile() {
		choose(2, 2);
		runRingtoneService();
		// The expected size comes from the stub server's data file, read through a path relative
		// to the working directory.
		assertDefaultIsCopiedTrack(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
		                           "remote1.wav", new File("stubs/data/audio/remote1.wav").length());
	}

	@Test
	public void alarmFromAnAsset() throws Exception {
		choose(1, 3);
		runRingtoneService();
		assertDefaultIsCopiedTrack(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
		                           "rain.wav", assetSize("rain.wav"));
	}

	@Test
	public void aFailedDownloadIsReportedAsAnError() {
		// Built by hand rather than through the menu: a URL item for a file the stub server lacks,
		// so the download fails. The test expects only the error broadcast, no alarm default, and
		// a toast naming the title and the alarm sound.
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
			new AudioItem("http://127.0.0.1:8089/audio/missing.wav", "Missing", null, AudioItem.Source.URL));
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		idle();

		assertEquals(List.of(SetRingtoneService.ACTION_ERROR), outcomes);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(app.getString(R.string.unable_to_set_ringtone, "Missing", app.getString(R.string.alarm_sound)),
		             ShadowToast.getTextOfLatestToast());
	}

	private void assertRefused(String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		Intent started;
		// Drains every started service and fails on any SetRingtoneService, so a refusal must stop
		// before the service is started.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertTrue(!started.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
		}
	}

	@Test
	public void refusedWithoutExternalStorage() {
		// Storage is unmounted after setUp, so the refusal happens when the item is chosen, and
		// the toast names the notification sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, 2);
		assertRefused(app.getString(R.string.unable_to_set_no_external_storage,
		                            app.getString(R.string.notification_sound)));
	}

	@Test
	public void refusedForALiveStream() {
		// Row 5 is the live stream; asking for it as an alarm is refused with a toast naming the
		// alarm sound.
		choose(5, 3);
		assertRefused(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)));
	}

	@Test
	public void ringtoneRefusedWithoutTelephony() {
		// The ringtone item was offered while the phone radio was there; it is gone when chosen.
		MenuItem ringtone = menuItem(0, 1);
		// Phone type NONE is set only after the menu was built, so the check must happen again
		// when the item is chosen.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(ringtone);
		assertRefused(app.getString(R.string.unable_to_set_ringtone_on_wifi));
	}

	@Test
	public void shareFromTheRowAndFromTheOptionItem() {
		// Group 4 on row 0 shares Sunrise, and the sent text names that title.
		choose(0, 4);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Sunrise", sent.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.share);
		sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Nothing plays and no row is current: the app's name is shared.
		assertEquals("Listening to " + app.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
