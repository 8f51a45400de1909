/*
 * Drives AudioService directly, with no screen, by calling onStartCommand with play and pause
 * intents and then draining the main looper so posted callbacks run. Each test builds a fresh
 * service and a playlist from the Audio587846 resource arrays, while Robolectric's
 * ShadowMediaPlayer plays every source as a 3000 ms track. The tests cover a pause that arrives
 * while the player is still preparing, the foreground notification and its open intent, a PLAY
 * naming a different playlist id, a reloaded list replacing the current one, and a source that
 * throws when opened.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService's rules beneath the screens: pause while preparing, the notification, a PLAY that
 * waits for its playlist to load, adopting a reloaded list and a source that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Application app;
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source reports 3000 ms and no preparation delay, so the prepare callback is
		// due as soon as the looper is drained.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate; the service is never bound or started by the system, so the
		// tests call onStartCommand and its methods themselves.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * The playlist id is what a PLAY carrying a playlist id is matched against, so passing a
	 * different id makes the list count as another playlist.
	 */
	private Playlist playlist(String playlistId) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.storageKey = "Audio587846/playlist_1";
		expander.playlistId = playlistId;
		return expander.fromResources(app, R.array.Audio587846_track_files, R.array.Audio587846_track_titles,
			R.array.Audio587846_track_descriptions, R.array.Audio587846_track_types).build();
	}

	/**
	 * The tests pass -1 where they pick no track; start id 1 is reused for every command.
	 */
	private void command(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra("com.torbeto.cakmad.extra.TRACK_INDEX", index), 0, 1);
	}

	/**
	 * Runs the tasks already due on the main looper without moving its clock on, which lets the
	 * shadow player's prepare callback fire.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pauseWhilePreparingStaysPausedUntilPlayResumes() {
		Playlist list = playlist(Audio587846.class.getName());
		service.setPlaylist(list);
		// The looper has not been drained yet, so the player is still preparing and the pause
		// below arrives inside that window.
		command(service.getPlayAction(), -1);
		assertEquals(AudioService.State.Preparing, list.playbackState);
		command(service.getPauseAction(), -1);
		idle();

		// Once the prepare callback has run, the service stays paused at the first track and has
		// never gone to the foreground.
		assertTrue(service.isPaused());
		assertEquals(0, list.getCurrentIndex());
		assertNull(shadowOf(service).getLastForegroundNotification());

		// Resuming needs no idle because the track is already prepared; only now is a foreground
		// notification posted.
		command(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals(AudioService.State.Playing, list.playbackState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The content intent reopens the screen named by the playlist id and is flagged as coming
		// from the notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio587846.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		command(service.getPauseAction(), -1);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirst() {
		// The current list has id "other", so a PLAY naming Audio587846 cannot play from it: the
		// service starts the load intent it was given and waits stopped.
		service.setPlaylist(playlist("other"));
		Intent load = new Intent("com.torbeto.cakmad.Audio587846.PlaylistManager.action.LOAD", null, app,
			Audio587846_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction())
			.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX", 1)
			.putExtra("com.torbeto.cakmad.extra.PLAYLIST_ID", Audio587846.class.getName())
			.putExtra("com.torbeto.cakmad.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);

		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The list handed to the static onPlaylistLoaded callback is adopted, and the held track
		// index 1 is played from it.
		Playlist loaded = playlist(Audio587846.class.getName());
		AudioService.onPlaylistLoaded(loaded);
		idle();
		assertTrue(service.isPlaying());
		// Identity, not equality: the very instance passed in must be the service's playlist.
		assertTrue(service.getPlaylist() == loaded);
		assertEquals(1, loaded.getCurrentIndex());
	}

	/**
	 * Track 2 plays, then a freshly built list with the same id arrives through
	 * onPlaylistExpanded; the service takes the new instance and carries the current index and
	 * Playing state across to it.
	 */
	@Test
	public void reloadedPlaylistIsAdoptedKeepingTheCurrentItem() {
		service.setPlaylist(playlist(Audio587846.class.getName()));
		command(service.getPlayAction(), 2);
		idle();

		Playlist reloaded = playlist(Audio587846.class.getName());
		AudioService.onPlaylistExpanded(reloaded);
		idle();
		assertTrue(service.getPlaylist() == reloaded);
		assertEquals(2, reloaded.getCurrentIndex());
		assertEquals(AudioService.State.Playing, reloaded.playbackState);
		assertTrue(service.isStreaming());
	}

	@Test
	public void unopenableSourceReportsAnErrorAndStops() {
		Playlist list = playlist(Audio587846.class.getName());
		// Opening track 2's data source throws this IOException, so playback fails when the
		// service sets that source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItem(2).uri), new IOException("gone"));
		service.setPlaylist(list);
		// A one-element array lets the anonymous receiver hand the message back to the test.
		final String[] error = new String[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				error[0] = intent.getStringExtra("com.torbeto.cakmad.extra.ERROR_MESSAGE");
			}
		}, new IntentFilter("com.torbeto.cakmad.broadcast.ERROR"));
		command(service.getPlayAction(), 2);
		idle();

		// After the failure the service is stopped with no current track, reports position -1 and
		// broadcasts the playback error text built from the failing track's title.
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.audio_playback_error, list.getItem(2).title), error[0]);
	}
}
