/*
 * Robolectric test of the Audio587857 screen against the stub HTTP server on the loopback port,
 * started once for the class. Each test opens the screen from its launcher entry, and runManager
 * then runs every playlist manager intent synchronously and drains the main looper, so the rows
 * are in place. Rows are laid out by hand before they are read, info lookups are polled with
 * awaitInfoDialog, and DataSource mappings are reset after each test so the retriever and player
 * fakes do not carry over.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * The third audio screen, driven as a user would: it opens from its launcher intent and its
 * playlist comes through the manager (LOAD, then EXPAND of the loopback feed); a tapped row plays;
 * "Track info" on an asset, a URL track and the live stream shows the info dialog, and a failed
 * stream lookup shows the error toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio587857Test {
	private Application app;
	private AudioService service;
	private ActivityController<Audio587857> controller;
	private Audio587857 screen;

	/**
	 * Started once before any test; the same server serves the feed, the remote track and the
	 * stream's status page throughout.
	 */
	@BeforeClass
	public static void startServer() {
		StubServer.start(StubServer.PORT);
	}

	@Before
	public void openScreen() {
		app = RuntimeEnvironment.getApplication();
		// Keeps the AudioService from StartedServices so tests can read the playlist and playback
		// state the screen gives it.
		service = StartedServices.bindAudioService();
		Intent launcher = null;
		// Looks the activity up among the package's launcher entries, so the test fails if the
		// manifest stops listing it as a launcher; the last match wins.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
			if (info.activityInfo.name.equals(Audio587857.class.getName())) {
				launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, info.activityInfo.name);
			}
		}
		assertNotNull("launcher entry", launcher);
		// setup runs create, start, resume and visible, so the screen has already started its
		// manager intents when runManager takes them.
		controller = Robolectric.buildActivity(Audio587857.class, launcher).setup();
		screen = controller.get();
		runManager();
	}

	@After
	public void resetDataSources() {
		DataSource.reset();
	}

	/** Runs the manager intents the screen started (and those its broadcasts start) in turn. */
	private void runManager() {
		Intent intent;
		// Loops until no started service is left, because handling one intent can broadcast and so
		// start the next, such as LOAD leading to EXPAND; intents for other services are taken off
		// the queue and dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (Audio587857_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				// onHandleIntent is called directly on the test thread, so the manager's work is
				// done when it returns.
				Robolectric.buildService(Audio587857_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
				// Idling delivers the broadcasts the manager sent, which may start more manager
				// intents for the loop to pick up.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private RecyclerView rows() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Rows are only bound once the list is laid out, so it is measured and laid out at 480 by
		// 1600 px by hand; otherwise getChildAt finds nothing.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
		                 View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		return recycler;
	}

	private String rowTitle(int row) {
		// The child index is used as the adapter position, which holds while nothing is scrolled
		// off the top.
		return ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
	}

	/** Long-presses the row's context menu open and picks "Track info". */
	private void trackInfo(int row) {
		// Builds the context menu the row registers and selects its first item, which must be
		// "Track info"; this stands in for the long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows().getChildAt(row).createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		screen.onContextItemSelected(item);
	}

	/** Waits for the lookup (a background task) to bring up the info dialog or a toast. */
	private Dialog awaitInfoDialog() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so the
		// task's result is delivered; a toast also ends the wait, so error cases get whatever
		// dialog was latest, possibly null.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// && binds tighter than ||, so this reads as a showing AlertDialog, or any toast.
			if (dialog instanceof AlertDialog && dialog.isShowing() || ShadowToast.getLatestToast() != null) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no info dialog");
	}

	private String field(Dialog dialog, int id) {
		TextView text = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so a test can assert that a missing tag is not shown at
		// all rather than shown empty.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void opensWithTitleAndExpandedRows() {
		assertEquals("Audio Mix", screen.getSupportActionBar().getTitle().toString());
		// asset, url, the feed's two episodes, live
		assertEquals(5, rows().getAdapter().getItemCount());
		assertEquals("Chime", rowTitle(0));
		assertEquals("Remote Tune", rowTitle(1));
		assertEquals("Live Radio", rowTitle(4));
		// The status the manager stored is read back; SAVED shows the run ended in a save after
		// expanding.
		assertEquals(PlaylistStatus.SAVED, Audio587857_PlaylistManager.readStatus(app));
	}

	@Test
	public void tapPlaysTheRow() {
		// Tapping row 1 hands the adapter's items to the service; assertSame checks the playlist
		// holds the same object, not a copy.
		rows().getChildAt(1).performClick();
		Playlist playlist = service.getPlaylist();
		assertNotNull(playlist);
		assertSame(((AudioListAdapter) rows().getAdapter()).getItem(1), playlist.getItem(1));
		// The tap also starts the service with a play intent whose index extra must name the
		// tapped row, with -1 meaning the extra is missing.
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(service.getPlayAction(), play.getAction());
		assertEquals(1, play.getIntExtra("com.torbeto.cakmad.extra.TRACK_INDEX", -1));
		// The player fake is given media info for the remote URL, a 1000 ms duration and no
		// preparation delay, before the command runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/audio/remote1.wav"),
		                               new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The service is driven by hand, and right after the command the player is still
		// Preparing.
		service.onStartCommand(play, 0, 1);
		assertEquals("Remote Tune", service.getCurrentItem().title);
		assertEquals(AudioService.State.Preparing, service.getPlaybackState());
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws InterruptedException {
		// Assets are opened by file descriptor, so every descriptor maps to the key "chime" under
		// which the tags are registered.
		DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
		ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
		ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		trackInfo(0);
		Dialog dialog = awaitInfoDialog();
		assertEquals("Chime", field(dialog, R.id.title_text));
		assertEquals("Bell Ringer", field(dialog, R.id.artist_text));
		// No album tag was registered, so the album field is hidden.
		assertEquals(null, field(dialog, R.id.album_text));
		assertEquals("2019", field(dialog, R.id.year_text));
		// No description tag was registered, so this text comes from elsewhere than the
		// retriever's tags.
		assertEquals("A short bundled chime", field(dialog, R.id.description_text));
	}

	@Test
	public void urlTrackInfoShowsItsTags() throws InterruptedException {
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8089/audio/remote1.wav",
		                                         MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback Hits");
		trackInfo(1);
		Dialog dialog = awaitInfoDialog();
		assertEquals("Remote Tune", field(dialog, R.id.title_text));
		assertEquals("Loopback Hits", field(dialog, R.id.album_text));
		assertEquals(null, field(dialog, R.id.artist_text));
		// A file track has no stream status, so the SHOUTcast field stays hidden.
		assertEquals(null, field(dialog, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamInfoShowsItsStatus() throws InterruptedException {
		trackInfo(4);
		Dialog dialog = awaitInfoDialog();
		assertTrue(field(dialog, R.id.title_text).startsWith("Live Radio"));
		// The live row's title gains the song now playing from the stub's status page, and the
		// status text ends with the bitrate.
		assertTrue(field(dialog, R.id.title_text).endsWith("Stub Radio - 330 Hz Tone"));
		assertTrue(field(dialog, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		assertEquals(null, field(dialog, R.id.artist_text));
		assertEquals("A live stream", field(dialog, R.id.description_text));
	}

	@Test
	public void failedStreamLookupShowsTheErrorToastAndIsNotRetried() throws InterruptedException {
		AudioItem live = ((AudioListAdapter) rows().getAdapter()).getItem(4);
		// The adapter's item is changed in place to port 1 on the loopback address, so the lookup
		// fails to connect.
		live.uri = "http://127.0.0.1:1/stream";
		trackInfo(4);
		awaitInfoDialog();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The screen remembers which URL failed.
		assertEquals(live.uri, screen.lastFailedUrl);
		ShadowToast.reset();
		trackInfo(4);
		// The second request gives the same toast after only idling the looper, with no wait for a
		// background task, so the failed URL is not looked up again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoDialogSurvivesRotation() throws InterruptedException {
		trackInfo(4);
		awaitInfoDialog();
		// recreate destroys the activity and builds a new one from its saved state; the dialog
		// found afterwards must still show the stream's status and description.
		screen = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(field(dialog, R.id.title_text).endsWith("Stub Radio - 330 Hz Tone"));
		assertEquals("A live stream", field(dialog, R.id.description_text));
	}
}
