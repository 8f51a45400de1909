/*
 * Robolectric tests that send action intents to a real AudioCacheService and watch the local
 * broadcasts it sends back, against the loopback stub server. Services it starts are only queued
 * by Robolectric, so runStarted takes each off the queue and runs it on one instance per class,
 * setting AudioService intents aside; await alternates that with idling the main looper until a
 * condition holds. Every test begins with an empty cache directory and ends by destroying the
 * service and unregistering the receiver.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The cache jobs through the real AudioCacheService: the helper services it starts are run as the
 * system would, against the loopback stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BASE = "http://127.0.0.1:8089";
	private static final String REMOTE = BASE + "/audio/remote1.wav";
	/**
	 * Prefix of the service's names: ACS + "action." + name for commands, ACS + "broadcast." +
	 * name for replies.
	 */
	private static final String ACS = "com.torbeto.cakmad.AudioCache.";

	private Application app;
	private AudioCacheService service;
	/**
	 * Every matching broadcast, in arrival order; last searches it from the end.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * AudioService intents that runStarted does not run, kept for assertions.
	 */
	private final List<Intent> others = new ArrayList<>();
	/**
	 * Helper service instances by class name, created on first use and then reused.
	 */
	private final Map<String, Service> helpers = new HashMap<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		NetworkUtils.init(app);
		StubServer.start(StubServer.PORT);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
			filter.addAction(ACS + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = newService();
		// The directory is made before listFiles, which returns null for a missing one; clearing
		// it keeps earlier tests' downloads from looking cached.
		new File(service.getCacheDirectory()).mkdirs();
		for (File file : new File(service.getCacheDirectory()).listFiles())
			file.delete();
	}

	/** LocalBroadcastManager outlives a test: its receivers must go with the test. */
	@After
	public void tearDown() {
		// The service was only created through Robolectric, so onDestroy is called by hand.
		service.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private AudioCacheService newService() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static Intent action(String name, String uri) {
		// Every command names its URI in FileDownloader's FROM_URI extra.
		return new Intent(ACS + "action." + name).putExtra(FileDownloader.EXTRA_FROM_URI, uri);
	}

	/** Runs the services started so far (one instance per class, as the system keeps them). */
	private void runStarted() throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			// AudioService intents, such as the one the autoplay PendingIntent starts, are
			// recorded and not run.
			if (name.equals(AudioService.class.getName())) {
				others.add(intent);
				continue;
			}
			if (!helpers.containsKey(name))
				helpers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
			// onStartCommand runs on the test thread with startId 1; any background work it starts
			// finishes later, which await waits for.
			helpers.get(name).onStartCommand(intent, 0, 1);
		}
	}

	/** Runs started services and the main looper until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		// At most 500 rounds with 20 ms sleeps, roughly ten seconds, before failing with "timed
		// out"; each round runs newly started services and then delivers what reached the main
		// looper.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private Intent awaitBroadcast(String name) throws Exception {
		await(() -> last(name) != null);
		return last(name);
	}

	private Intent last(String name) {
		// Searches backwards, so the newest broadcast of that name is returned.
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).getAction().equals(ACS + "broadcast." + name))
				return received.get(i);
		return null;
	}

	private void download(String uri) throws Exception {
		// The download itself runs in the helper services that await runs.
		service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
		awaitBroadcast("DOWNLOADED");
	}

	@Test
	public void downloadLeavesTheFileInTheCacheThenKnowsItIsCached() throws Exception {
		download(REMOTE);
		CacheItem item = service.getItem(REMOTE);
		File file = new File(item.filePath);
		// After a download the item is flagged and DOWNLOADED, and its file sits in the cache
		// directory with the stub's file size, with the foreground notification gone.
		assertTrue(item.flagged);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertEquals(new File("stubs/data/audio/remote1.wav").length(), file.length());
		assertTrue(shadowOf(service).isForegroundStopped());

		received.clear();
		// A second DOWNLOAD of the cached URI starts no helper service and answers
		// ALREADY_IN_CACHE with the cached path.
		service.onStartCommand(action("DOWNLOAD", REMOTE), 0, 2);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(item.filePath, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		// No download started, so the "Downloading" notification is not shown again.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadWithAutoplaySendsThePendingIntent() throws Exception {
		Intent play = new Intent(app, AudioService.class).setAction("com.torbeto.cakmad.audio.action.PLAY");
		// An immutable PendingIntent for AudioService, sent once the autoplay download completes;
		// runStarted then sets the intent it started aside in others.
		PendingIntent pending = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD", REMOTE).putExtra("com.torbeto.cakmad.extra.AUTOPLAY", true)
				.putExtra("com.torbeto.cakmad.extra.AUTOPLAY_INTENT", pending), 0, 1);
		awaitBroadcast("DOWNLOADED");
		// One more runStarted picks up the intent the PendingIntent started after DOWNLOADED.
		runStarted();
		assertEquals(1, others.size());
		assertEquals(play.getAction(), others.get(0).getAction());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String stream = BASE + "/stream";
		// The test relies on the stub's stream URL keeping the download in DOWNLOADING long enough
		// to cancel it.
		assertTrue(service.startDownload(stream, false, false, null));
		await(() -> service.getItem(stream).status == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(stream);
		await(() -> service.getItem(stream).status == CacheItem.Status.CANCELLED);
		// After cancelling, neither the final file nor its ".part" temp file is left.
		assertFalse(new File(service.getFilePath(stream)).exists());
		assertFalse(new File(service.getTempPath(stream)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		download(REMOTE);
		String path = service.getFilePath(REMOTE);
		// A local file is deleted offline too.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.onStartCommand(action("DELETE", REMOTE), 0, 2);
		// DELETED carries the path of the removed file.
		assertEquals(path, awaitBroadcast("DELETED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(REMOTE));
		// The item stays in the map but goes back to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(REMOTE).status);
	}

	@Test
	public void savedCacheIsLoadedByANewService() throws Exception {
		// Choosing the file name first makes the save below write the map under it.
		service.setCurrentFile("saved_cache.dat");
		download(REMOTE);
		// SAVE_CACHE without a file name extra saves to the current file, as the SAVED extra
		// shows.
		service.onStartCommand(new Intent(ACS + "action.SAVE_CACHE"), 0, 2);
		assertEquals("saved_cache.dat", awaitBroadcast("SAVED").getStringExtra(AudioCacheSaver.EXTRA_FILENAME));
		// After onDestroy no new service is started, and registering null for the name drops the
		// map held in memory, so the next service must read the file.
		service.onDestroy();
		assertNull(shadowOf(app).getNextStartedService());
		AudioCacheService.registerCacheMap("saved_cache.dat", null); // as in a new process

		service = newService();
		service.setCurrentFile("saved_cache.dat");
		// A new service with that current file loads it by itself and broadcasts LOADED; an
		// explicit LOAD_CACHE then loads it again.
		awaitBroadcast("LOADED");
		received.clear();
		service.onStartCommand(new Intent(ACS + "action.LOAD_CACHE"), 0, 1);
		awaitBroadcast("LOADED");
		assertTrue(service.isDownloaded(REMOTE));
		assertTrue(new File(service.getFilePath(REMOTE)).exists());
	}

	@Test
	public void aChangeWhileASaveRunsIsSavedLater() throws Exception {
		Intent save = new Intent(ACS + "action.SAVE_CACHE").putExtra(AudioCacheSaver.EXTRA_FILENAME, "changed_cache.dat");
		// QUEUED, start a save, let the saver run, wait until its SAVED reply is queued on the
		// main looper, then change the status to ERROR before that reply is delivered.
		service.setItemStatus(REMOTE, CacheItem.Status.QUEUED);
		service.onStartCommand(save, 0, 1);
		runStarted();
		// The saver has written the file and its SAVED waits on the main looper.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(5);
		service.setItemStatus(REMOTE, CacheItem.Status.ERROR);
		awaitBroadcast("SAVED");
		// With ONLY_IF_CHANGED the service still starts AudioCacheSaver, so the change made during
		// the first save was not counted as saved.
		service.onStartCommand(save.putExtra("com.torbeto.cakmad.extra.ONLY_IF_CHANGED", true), 0, 2);
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void mergeAndDeleteAdoptsTheOldFileUnderTheCurrentName() throws Exception {
		String old = BASE + "/audio/episode1.wav";
		// An older cache file under another screen's name, written with AudioCacheMap.write and
		// holding one downloaded URI.
		AudioCacheMap oldMap = new AudioCacheMap(8, null);
		oldMap.setDownloaded(old, true);
		try (OutputStream out = app.openFileOutput("Audio587846_cache.dat", 0)) {
			oldMap.write(out);
		}
		service.setCurrentFile("audio_cache.dat");
		service.setItemStatus(REMOTE, CacheItem.Status.QUEUED);
		// Merging reads the old file into the current map: afterwards the old URI and the current
		// QUEUED item are both present, in the map registered under the current name too.
		service.mergeAndDelete("Audio587846_cache.dat");
		awaitBroadcast("LOADED");
		assertTrue(service.isDownloaded(old));
		assertEquals(CacheItem.Status.QUEUED, service.getItem(REMOTE).status);
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(old));
		// The old file is then deleted in the background, and merging the missing file again
		// starts no service.
		await(() -> !app.getFileStreamPath("Audio587846_cache.dat").exists());
		service.mergeAndDelete("Audio587846_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		// The download starts under first.dat and the current file changes before it ends.
		service.setCurrentFile("first.dat");
		service.download(REMOTE);
		service.setCurrentFile("second.dat");
		awaitBroadcast("DOWNLOADED");
		// The finished download is recorded in first.dat's map, not in the current one.
		assertFalse(service.hasItem(REMOTE));
		assertTrue(AudioCacheService.getCacheMap("first.dat").isDownloaded(REMOTE));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloaderErrorsAreBroadcastWithTheirMessage() throws Exception {
		String missing = BASE + "/audio/missing.wav";
		// A 404 becomes an ERROR broadcast carrying the URI and a message that mentions the code,
		// and the item goes to ERROR.
		service.download(missing);
		Intent error = awaitBroadcast("ERROR");
		assertEquals(missing, error.getStringExtra("com.torbeto.cakmad.extra.FILE"));
		assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
		assertTrue(shadowOf(service).isForegroundStopped());

		received.clear();
		// The stub's 7.html status page is refused for its text/html type, and no file is kept for
		// it.
		service.download(BASE + "/7.html");
		assertTrue(awaitBroadcast("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertFalse(new File(service.getFilePath(BASE + "/7.html")).exists());
	}

	@Test
	public void withoutNetworkNothingIsDownloaded() {
		// With no active network, download returns false, starts nothing, adds no item and never
		// goes to the foreground.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(REMOTE));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.hasItem(REMOTE));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}
}
