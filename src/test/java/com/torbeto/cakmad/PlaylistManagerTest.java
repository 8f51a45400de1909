/*
 * Runs the jobs of the three playlist managers, Audio587846_PlaylistManager,
 * Audio587853_PlaylistManager and Audio587857_PlaylistManager, by calling onHandleIntent with
 * LOAD, EXPAND, SAVE and CANCEL intents, and checks the local broadcasts sent, the current
 * playlist held and the status stored. A receiver registered before each test records each
 * broadcast as a short string, and broadcasts() drains the main looper first because
 * LocalBroadcastManager delivers through it. Playlist files are written with
 * Playlist.PlaylistFile; the EXPAND tests fetch the feed from a stub HTTP server and keep an
 * AudioService so the expanded list can be seen replacing the one it plays.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The three playlist managers' jobs, started by their intents, and their status queries. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys share this prefix for every manager; only the action names carry the screen
	 * number.
	 */
	private static final String EXTRA = "com.torbeto.cakmad.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** "screen/BROADCAST STATUS" for each broadcast received. */
	private final List<String> received = new ArrayList<>();

	@Before
	public void listen() {
		// The filter takes all five broadcast kinds of all three screens, so any unexpected
		// broadcast lands in the list and breaks the exact equality checks.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String screen : new String[] {"587846", "587853", "587857"}) {
			for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction("com.torbeto.cakmad.Audio" + screen + ".PlaylistManager.broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// The 24-character prefix "com.torbeto.cakmad.Audio" is followed by the six-digit
				// screen number at 24 to 30, and the last dotted part names the broadcast, e.g.
				// ...Audio587853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with status STALE
				// becomes "587853/PLAYLIST_NOT_LOADED STALE".
				received.add(action.substring(24, 30) + "/" + action.substring(action.lastIndexOf('.') + 1)
						+ (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private static Intent intent(String screen, String action, String file) {
		return new Intent("com.torbeto.cakmad.Audio" + screen + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", file);
	}

	/**
	 * maxAge is the age limit in milliseconds: a one-day limit finds a just-written file fresh,
	 * while 5 ms after a 20 ms sleep finds it STALE.
	 */
	private static Intent load(String screen, String file, long maxAge) {
		return intent(screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** EXPAND with the screen's own track arrays; saves after expanding when a file is given. */
	private Intent expand(String screen, String file) {
		Intent intent = intent(screen, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", file != null);
		for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// Part names map to resource array names, e.g. TRACK_TYPES gives
			// Audio587846_track_types and FILES gives Audio587846_track_files; getIdentifier
			// returns 0 when no such array exists.
			String array = "Audio" + screen + "_track_" + part.replace("TRACK_", "").toLowerCase();
			intent.putExtra(EXTRA + part + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
		}
		return intent;
	}

	/**
	 * Built without any track arrays: only a storage key and a playlist id are set.
	 */
	private Playlist shell(String key) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.storageKey = key;
		expander.playlistId = "com.torbeto.cakmad.Test";
		return expander.build();
	}

	/** An AudioService playing from the shell playlist, as a screen leaves it before an expand. */
	private static AudioService serviceWith(Playlist shell) {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(shell);
		return service;
	}

	/**
	 * Writes the Audio587846 tracks to an app file and returns the playlist for later comparison;
	 * its id is set after building, before the save.
	 */
	private Playlist saved(String file) throws Exception {
		Playlist p = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio587846_track_files,
				R.array.Audio587846_track_titles, R.array.Audio587846_track_descriptions,
				R.array.Audio587846_track_types).build();
		p.id = "Audio587846/playlist_1";
		new Playlist.PlaylistFile(p).save(app, file);
		return p;
	}

	private List<String> broadcasts() {
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	/**
	 * create() gives a ready manager whose onHandleIntent runs on the test thread, one job per
	 * call.
	 */
	private static <T extends IntentService> T pm(Class<T> type) {
		return Robolectric.buildIntentService(type).create().get();
	}

	@Test
	public void loadFreshGivesThePlaylist() throws Exception {
		// 86400000 ms is one day, so the file written just before counts as fresh.
		Playlist p = saved("Audio587846_playlist.json");
		pm(Audio587846_PlaylistManager.class).onHandleIntent(load("587846", "Audio587846_playlist.json", 86400000L));
		assertEquals(List.of("587846/PLAYLIST_LOADED"), broadcasts());
		assertTrue(Audio587846_PlaylistManager.getCurrentPlaylist().isEquivalent(p));
		assertEquals(PlaylistStatus.FRESH, Audio587846_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadStaleOrMissingIsNotLoaded() throws Exception {
		saved("Audio587853_playlist.json");
		// Sleeping 20 ms makes the 587853 file older than the 5 ms limit, while 587857 has no file
		// at all.
		Thread.sleep(20);
		pm(Audio587853_PlaylistManager.class).onHandleIntent(load("587853", "Audio587853_playlist.json", 5L));
		pm(Audio587857_PlaylistManager.class).onHandleIntent(load("587857", "Audio587857_playlist.json", 5L));
		assertEquals(List.of("587853/PLAYLIST_NOT_LOADED STALE", "587857/PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio587857_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadOfAnUnreadableFileEndsInError() throws Exception {
		// A JSON object cut off after its first key, so parsing fails for every manager; mode 0 is
		// MODE_PRIVATE.
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("{\"timestamp\": ".getBytes());
		}
		pm(Audio587846_PlaylistManager.class).onHandleIntent(load("587846", "bad.json", 0L));
		pm(Audio587853_PlaylistManager.class).onHandleIntent(load("587853", "bad.json", 0L));
		pm(Audio587857_PlaylistManager.class).onHandleIntent(load("587857", "bad.json", 0L));
		assertEquals(List.of("587846/PLAYLIST_NOT_LOADED ERROR_LOADING", "587853/PLAYLIST_NOT_LOADED ERROR_LOADING",
				"587857/PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
		// After the failed load the 587853 status no longer counts as loading or expanding.
		assertFalse(Audio587853_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void expandFetchesTheFeedThenSaves() throws Exception {
		StubServer.start(StubServer.PORT);
		Playlist shell = shell("Audio587853/playlist_2");
		AudioService service = serviceWith(shell);
		// The shell is both the service's list and the manager's current playlist before the
		// expand.
		Audio587853_PlaylistManager.setCurrentPlaylist(shell);
		pm(Audio587853_PlaylistManager.class).onHandleIntent(expand("587853", "Audio587853_playlist.json"));
		// EXPANDED comes before SAVED because a file name was given, so saving follows expansion.
		assertEquals(List.of("587853/PLAYLIST_EXPANDED", "587853/PLAYLIST_SAVED"), broadcasts());
		Playlist p = Audio587853_PlaylistManager.getCurrentPlaylist();
		// Same instance: the service now plays the list the manager built, which keeps the shell's
		// storage key as its id.
		assertSame(p, service.getPlaylist());
		assertEquals("Audio587853/playlist_2", p.id);
		// Four items: index 1 is the feed's Episode 1, index 2 is an episode on the stub server
		// with the feed's author as artist, and index 3 is live.
		assertEquals(4, p.size());
		assertEquals("Episode 1", p.getItem(1).title);
		assertEquals("http://127.0.0.1:8089/audio/episode2.wav", p.getItem(2).uri);
		assertEquals("Stub Host", p.getItem(2).artist);
		assertTrue(p.getItem(3).source.isLive());
		assertEquals(PlaylistStatus.SAVED, Audio587853_PlaylistManager.getStatus(app));

		// Reloading the saved file gives an equivalent playlist, so the save wrote everything
		// isEquivalent compares.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "Audio587853_playlist.json");
		assertTrue(file.toPlaylist(app).isEquivalent(p));
	}

	@Test
	public void expandCarriesTheFeedChannelAndTheCopiedSettings() {
		StubServer.start(StubServer.PORT);
		AudioService service = serviceWith(shell("Audio587857/playlist_3"));
		Audio587857_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
		// No file name, so nothing is saved and only EXPANDED is broadcast.
		pm(Audio587857_PlaylistManager.class).onHandleIntent(expand("587857", null));
		Playlist p = Audio587857_PlaylistManager.getCurrentPlaylist();
		// The looper is drained before assertSame so the hand-over to the service has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(p, service.getPlaylist());
		assertEquals(5, p.size());
		// Channel-level fields of the feed end up on the playlist: author, category and artwork
		// address.
		assertEquals("Stub Host", p.author);
		assertEquals("Technology", p.category);
		assertEquals("http://127.0.0.1:8089/artwork.png", p.artworkUrl);

		// This shell carries a current track and shuffle; the expanded 587846 list must keep both.
		Playlist shell = shell("Audio587846/playlist_1");
		shell.currentTrack = 2;
		shell.shuffle = true;
		service.setPlaylist(shell);
		Audio587846_PlaylistManager.setCurrentPlaylist(shell);
		pm(Audio587846_PlaylistManager.class).onHandleIntent(expand("587846", null));
		p = Audio587846_PlaylistManager.getCurrentPlaylist();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(p, service.getPlaylist());
		assertEquals(6, p.size());
		assertEquals(2, p.currentTrack);
		assertTrue(p.shuffle);
		// Both expansions broadcast only EXPANDED, in the order they ran.
		assertEquals(List.of("587857/PLAYLIST_EXPANDED", "587846/PLAYLIST_EXPANDED"), broadcasts());
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
		// A playlist saved under another name becomes 587846's current one and SAVE writes it to
		// the requested file; 587857 has none, so its SAVE ends in ERROR with ERROR_SAVING.
		Audio587846_PlaylistManager.setCurrentPlaylist(saved("other.json"));
		pm(Audio587846_PlaylistManager.class).onHandleIntent(intent("587846", "SAVE", "Audio587846_playlist.json"));
		Audio587857_PlaylistManager.setCurrentPlaylist(null);
		pm(Audio587857_PlaylistManager.class).onHandleIntent(intent("587857", "SAVE", "Audio587857_playlist.json"));
		assertEquals(List.of("587846/PLAYLIST_SAVED", "587857/ERROR ERROR_SAVING"), broadcasts());
		assertTrue(app.getFileStreamPath("Audio587846_playlist.json").isFile());
	}

	@Test
	public void cancelStopsTheLoadsThatFollow() throws Exception {
		saved("list.json");
		Audio587846_PlaylistManager pm846 = pm(Audio587846_PlaylistManager.class);
		// CANCEL goes through onStartCommand rather than onHandleIntent, and the LOAD that follows
		// on the same manager ends in an ERROR broadcast with CANCELLED_LOADING instead of a
		// loaded list.
		pm846.onStartCommand(intent("587846", "CANCEL", null), 0, 1);
		pm846.onHandleIntent(load("587846", "list.json", 0L));
		Audio587853_PlaylistManager pm853 = pm(Audio587853_PlaylistManager.class);
		pm853.onStartCommand(intent("587853", "CANCEL", null), 0, 1);
		pm853.onHandleIntent(load("587853", "list.json", 0L));
		Audio587857_PlaylistManager pm857 = pm(Audio587857_PlaylistManager.class);
		pm857.onStartCommand(intent("587857", "CANCEL", null), 0, 1);
		pm857.onHandleIntent(load("587857", "list.json", 0L));
		assertEquals(List.of("587846/ERROR CANCELLED_LOADING", "587853/ERROR CANCELLED_LOADING",
				"587857/ERROR CANCELLED_LOADING"), broadcasts());
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// With nothing stored the status is UNKNOWN; then each manager's preferences file, named
		// after its screen, gets a raw STATUS string.
		assertEquals(PlaylistStatus.UNKNOWN, Audio587846_PlaylistManager.getStatus(app));
		for (String screen : new String[] {"587846", "587853", "587857"}) {
			app.getSharedPreferences("com.torbeto.cakmad.Audio" + screen + ".PlaylistManager", 0).edit()
					.putString("STATUS", screen.equals("587853") ? "SAVING" : "EXPANDING").commit();
		}
		// EXPANDING counts both as loading-or-expanding and as saving-or-expanding, SAVING only as
		// saving-or-expanding.
		assertTrue(Audio587846_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio587846_PlaylistManager.isExpanding(app));
		assertFalse(Audio587853_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio587853_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(Audio587857_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio587857_PlaylistManager.isSavingOrExpanding(app));
	}
}
