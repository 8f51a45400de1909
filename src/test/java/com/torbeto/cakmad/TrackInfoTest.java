/*
 * Each test opens a screen through StartedServices so that its list is loaded, picks Track info on
 * one row, runs the lookups the screen queued, and reads the sections of the info dialog. setUp
 * sends all AsyncTask work to the background list, so nothing runs until runLookups drains that
 * list and idles the main looper to deliver results; this is what lets a test cancel or re-ask
 * before a lookup runs. setUp also gives the media retriever fixed tags for the bundled asset and
 * for two URLs served by StubServer on port 8089, which is started once per class.
 * failedStreamIsNotRetried stops that server and restarts it before returning. The last two tests
 * call the Callbacks parser and its error paths directly, without any screen.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** Track info through the screens (asset, URL, live stream), and the status-page lookup itself. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * These are StubServer paths: /stream is its live stream, and the other two are files it
	 * serves from stubs/data.
	 */
	private static final String STREAM = "http://127.0.0.1:8089/stream";
	private static final String REMOTE = "http://127.0.0.1:8089/audio/remote1.wav";
	private static final String EPISODE = "http://127.0.0.1:8089/audio/episode1.wav";
	/** The lookups' background work, run by the test when it chooses. */
	private final List<Runnable> background = new ArrayList<>();
	private AudioService service;

	@BeforeClass
	public static void startServer() {
		// start reuses a server already running on the port, and every URL in this class is fixed
		// to 8089.
		StubServer.start(StubServer.PORT);
	}

	@Before
	public void setUp() {
		// A new AudioService is created for each test and registered as the binder the screens
		// receive from bindService.
		service = StartedServices.bindAudioService();
		// AsyncTask work is added to background instead of executing, so each lookup stays pending
		// until the test drains the list.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Every asset descriptor is one data source, so tags can be given for "the asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		tags(DataSource.toDataSource("asset"), "Dawn", "Morning Songs", "Ann Artist", "2019");
		tags(DataSource.toDataSource(REMOTE), "Remote", "Server Hits", "Bob Band", "2021");
		tags(DataSource.toDataSource(EPISODE), "Pilot", "Stub Podcast", "Cat Host", "2022");
	}

	@After
	public void tearDown() {
		// Undoes the descriptor transform set in setUp so that it cannot affect later tests.
		DataSource.reset();
	}

	private static void tags(DataSource source, String title, String album, String artist, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the queued lookups, then delivers their outcome on the main thread. */
	private void runLookups() {
		// Tasks run in queue order, and work queued by a task while it runs is picked up by the
		// same loop.
		while (!background.isEmpty()) {
			background.remove(0).run();
		}
		// Results reach the screen through the main looper, so the dialog changes only after this
		// idle.
		idle();
	}

	/** Picks "Track info" (context group 6) on the row of uri; the loading dialog shows. */
	private static void askTrackInfo(Activity activity, String uri) {
		AudioListAdapter adapter =
			(AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		// There is no bound check on position, so the uri must be present in the list.
		int position = 0;
		while (!uri.equals(adapter.getItem(position).uri)) {
			position++;
		}
		// The row position is passed as the menu item's id.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// The loading dialog must be showing right after the pick, before any queued lookup has
		// run.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The text of a section of the shown info dialog, or null when the section is hidden. */
	private static String section(int textId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		TextView view = dialog.findViewById(textId);
		// A hidden section yields null instead of whatever text it holds, so assertNull means the
		// screen hid that section.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Opens the screen and runs its playlist manager (load, then expand of the podcast) until the list shows. */
	private ActivityController<Audio587846> open846() {
		// setup() takes the activity through create, start, resume and visible, and
		// StartedServices.run then runs whatever that started.
		ActivityController<Audio587846> controller = Robolectric.buildActivity(Audio587846.class).setup();
		StartedServices.run(service);
		return controller;
	}

	private Audio587853 open853() {
		Audio587853 activity = Robolectric.buildActivity(Audio587853.class).setup().get();
		StartedServices.run(service);
		return activity;
	}

	@Test
	public void assetTrack_846ShowsTitleAndDescription_853ShowsTags_andSurvivesRotation() {
		ActivityController<Audio587846> controller = open846();
		askTrackInfo(controller.get(), "sunrise.wav");
		runLookups();
		// 846 formats only stream status; a file track shows its title and description.
		assertEquals("Sunrise", section(R.id.title_text));
		assertEquals("A short bundled tone", section(R.id.description_text));
		assertNull(section(R.id.shoutcast_text));
		assertNull(section(R.id.artist_text));

		// recreate() destroys and rebuilds the activity. The info dialog must show again after one
		// idle, without runLookups being called again.
		controller.recreate();
		idle();
		assertEquals("Sunrise", section(R.id.title_text));

		// 853 shows tags from the retriever, and welcome.wav is an asset, so the "asset" tags from
		// setUp appear: Dawn, Ann Artist, Morning Songs and 2019.
		Audio587853 screen = open853();
		askTrackInfo(screen, "welcome.wav");
		runLookups();
		assertEquals("Dawn", section(R.id.title_text));
		assertEquals("Ann Artist", section(R.id.artist_text));
		assertEquals("Morning Songs", section(R.id.album_text));
		assertEquals("2019", section(R.id.year_text));
		assertNull(section(R.id.shoutcast_text));
	}

	@Test
	public void urlTrack_846And853() {
		askTrackInfo(open846().get(), REMOTE);
		runLookups();
		// The test expects "Remote Tune", not the "Remote" tag set in setUp, so on 846 the shown
		// title does not come from the retriever.
		assertEquals("Remote Tune", section(R.id.title_text));
		assertNull(section(R.id.shoutcast_text));

		askTrackInfo(open853(), EPISODE);
		runLookups();
		assertEquals("Pilot", section(R.id.title_text));
		assertEquals("Cat Host", section(R.id.artist_text));
		assertEquals("Stub Podcast", section(R.id.album_text));
		assertEquals("2022", section(R.id.year_text));
	}

	@Test
	public void liveStream_846And853ShowStatusPage() {
		askTrackInfo(open846().get(), STREAM);
		runLookups();
		// The title section is the row's title, a blank line, then the status page's song title,
		// which is StubServer's fixed songTitle.
		assertEquals("Live Radio\n\nStub Radio - 330 Hz Tone", section(R.id.title_text));
		String status = section(R.id.shoutcast_text);
		// The listener count depends on open connections, so only the fixed start and the tail
		// built from MAX_LISTENERS 32 and BITRATE_KBPS 64 are checked.
		assertTrue(status, status.startsWith("Stream is online\nListeners: "));
		assertTrue(status, status.endsWith("Max listeners: 32\nBitrate: 64 kbps"));

		Audio587853 screen = open853();
		askTrackInfo(screen, STREAM);
		runLookups();
		assertEquals("Live Radio\n\nStub Radio - 330 Hz Tone", section(R.id.title_text));
		assertTrue(section(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
	}

	@Test
	public void cancellingTheLoadingDialogStopsTheLookup() {
		Audio587846 activity = open846().get();
		askTrackInfo(activity, STREAM);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The cancel comes before the queued lookup runs. runLookups then still drains the queue,
		// and the loading dialog must remain the latest, with no info dialog shown and pendingTask
		// cleared.
		loading.cancel();
		idle();
		runLookups();
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertFalse(loading.isShowing());
		assertNull(activity.pendingTask);
	}

	@Test
	public void failedStreamIsNotRetried() {
		Audio587846 activity = open846().get();
		// start returns the server already running, so stop closes port 8089 and the stream lookup
		// cannot connect.
		StubServer.start(StubServer.PORT).stop();
		try {
			askTrackInfo(activity, STREAM);
			runLookups();
			assertEquals("Live Radio", section(R.id.title_text));
			assertNull(section(R.id.shoutcast_text));
			assertEquals(STREAM, activity.lastFailedUrl);
			ShadowDialog.getLatestDialog().dismiss();

			// Asking again for the URL in lastFailedUrl must queue no lookup; a single idle then
			// shows the bare title.
			askTrackInfo(activity, STREAM);
			assertTrue(background.isEmpty());
			idle();
			assertEquals("Live Radio", section(R.id.title_text));
		} finally {
			try {
				// stop removed the old server from the map, so start creates a new one for later
				// tests.
				StubServer.start(StubServer.PORT);
			} catch (UncheckedIOException e) {
				// Another process's stub server took the port meanwhile; it serves the same.
			}
		}
	}

	@Test
	public void statusPageParsing() {
		// The first six comma-separated fields are read as numbers in SHOUTcast order; everything
		// after the sixth comma is the song title, commas included, so "Band, The - Song, Live"
		// comes back whole.
		Result result = Callbacks.parse("<html><body>5,1,9,32,7,128,Band, The - Song, Live</body></html>");
		assertEquals(5, result.currentListeners);
		assertEquals(1, result.streamStatus);
		assertEquals(9, result.peakListeners);
		assertEquals(32, result.maxListeners);
		assertEquals(7, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band, The - Song, Live", result.getDescription());
		// Fewer than seven fields, or counts that are not numbers, give null instead of a Result.
		assertNull(Callbacks.parse("<html><body>1,2,3</body></html>"));
		assertNull(Callbacks.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
	}

	@Test
	public void errorCodes_unreachableIsMinus1_garbageIsMinus3() throws Exception {
		// Port 0 lets the system choose a free loopback port, which is read back below to build
		// garbageUrl.
		HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// /7.html, the status path StubServer also serves, answers 200 with a page that has no
		// comma-separated fields.
		garbage.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		garbage.start();
		try {
			List<String> got = new ArrayList<>();
			Callbacks.Listener listener = new Callbacks.Listener() {
				@Override
				public void onTrackInfo(Result result) {
					got.add(result == Result.empty() ? "empty" : "result");
				}

				@Override
				public void onTrackInfoError(String url, int code) {
					got.add(url + " " + code);
				}
			};
			String garbageUrl = "http://127.0.0.1:" + garbage.getAddress().getPort() + "/stream";
			// Port 1 on loopback is expected to refuse the connection, which must be reported as
			// code -1.
			new Callbacks(listener).execute("http://127.0.0.1:1/stream");
			new Callbacks(listener).execute(garbageUrl);
			new ShoutcastMetadataTask(result -> got.add(result == Result.empty() ? "empty" : "result"))
				.execute(garbageUrl);
			new Callbacks(new TrackInfoCallback() {
				@Override
				public void onError(String message) {
					got.add("error");
				}
			}).execute(garbageUrl);
			runLookups();
			// The results are recorded in queue order. The unreachable URL gives error -1 followed
			// by onTrackInfo with the empty Result, and the garbage page gives -3 followed by
			// empty. The metadata task gets empty, and the TrackInfoCallback, which overrides only
			// onError, records error.
			assertEquals("[http://127.0.0.1:1/stream -1, empty, " + garbageUrl + " -3, empty, empty, error]",
			             got.toString());
		} finally {
			garbage.stop(0);
		}
	}
}
