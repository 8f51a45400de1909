/*
 * Plays tracks through the Audio587846 screen's controls against a real AudioService, with
 * Robolectric's shadow player making every track last 3000 ms and a stub HTTP server supplying the
 * feed. Each test launches the screen, then clicks a row, a button or a menu item and calls
 * deliver so the started intents reach the service and playlist manager. idle and idleFor then run
 * the player callbacks and the screen's timed updates on the main looper's clock. Assertions read
 * both the service state and the control bar views, so each test checks the round trip from a
 * click to the service and back to the screen.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

/**
 * The control jobs of a screen (Audio587846) driving the real AudioService, whose MediaPlayer is
 * Robolectric's: every track lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application app;
	private AudioService service;
	private Audio587846 activity;

	@Before
	public void setUp() {
		StubServer.start(StubServer.PORT);
		// Every data source is a 3000 ms track with no preparation delay;
		// playerErrorShowsInTheTitleLine replaces this provider with its own.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app = RuntimeEnvironment.getApplication();
		service = StartedServices.bindAudioService();
	}

	private void launch(Intent intent) {
		// setup() takes the activity through create, start and resume; deliver then carries out
		// what it started, such as the playlist load.
		activity = Robolectric.buildActivity(Audio587846.class, intent).setup().get();
		deliver();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands the intents the screen started to the service and the playlist manager, as the system would. */
	private void deliver() {
		StartedServices.run(service);
	}

	private void tapRow(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// scrollToPosition only takes effect on the next layout, so the list is measured and laid
		// out at its current size to bind a holder for that row before it is clicked.
		list.scrollToPosition(index);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
		deliver();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		deliver();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Titles come from the service's current playlist, so they match whichever list the manager
	 * handed over.
	 */
	private String title(int index) {
		return service.getPlaylist().getItem(index).title;
	}

	@Test
	public void tapRowPlaysItWithTitleTimesAndPauseButton() {
		launch(new Intent());
		tapRow(1);

		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(title(1), text(R.id.track_title));
		// With the clock not yet moved the current time is 0:00, and the 3000 ms duration shows as
		// 0:03.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
	}

	@Test
	public void notificationOfAFeedEpisodeOpensTheScreen() {
		launch(new Intent());
		tapRow(3);

		assertTrue(service.isPlaying());
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio587846.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseShowsPlayAndPlayResumesTheSameTrack() {
		launch(new Intent());
		tapRow(0);
		click(R.id.pause);

		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(title(0), service.getTrackTitle());
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void stopMenuItemStopsAndResetsTheBar() {
		launch(new Intent());
		tapRow(0);
		// One second of playback makes the current time non-zero, so the reset to 0:00 after Stop
		// can be seen.
		idleFor(1000);
		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();

		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void nextAndPreviousPlayTheNeighbours() {
		launch(new Intent());
		tapRow(0);
		click(R.id.next);

		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(title(1), text(R.id.track_title));
		assertTrue(service.isPlaying());

		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekBarDragSeeksTheService() {
		launch(new Intent());
		tapRow(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true; 2000 ms then shows as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		idle();

		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void progressAdvancesEverySecond() {
		launch(new Intent());
		tapRow(0);
		idleFor(1000);
		// Each second of clock time moves the current time by one, e.g. 1000 ms reads 0:01 and
		// 2000 ms reads 0:02.
		assertEquals("0:01", text(R.id.time_current));
		idleFor(1000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void repeatOneReplaysAndShuffleStillAdvancesOnCompletion() {
		launch(new Intent());
		// Repeat clicks cycle the mode: one click from off gives ONE_TRACK, a second gives the
		// mode that wraps at the end of the list, a third returns to off.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		tapRow(1);
		// 3100 ms passes the 3000 ms track end; with ONE_TRACK the same index 1 starts again.
		idleFor(3100);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		// Repeat is off again and shuffle is on, so completion moves to an index other than 1 and
		// playback goes on.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		idleFor(3100);
		assertTrue(service.getPlaylist().getCurrentIndex() != 1);
		assertTrue(service.isPlaying());
	}

	@Test
	public void repeatAllWrapsAndOffStopsAtTheEndOfTheList() {
		launch(new Intent());
		// Row 5 is the last; with repeat off its completion stops playback, leaves the index at 5
		// and brings back the play button.
		tapRow(5);
		idleFor(3100);
		assertTrue(service.isStopped());
		assertEquals(5, service.getPlaylist().getCurrentIndex());
		assertTrue(shown(R.id.play));

		// Two clicks from off set the wrapping mode, so the same completion now starts row 0.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		tapRow(5);
		idleFor(3100);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		// deliver is called again to run the intents started after the one made during launch.
		deliver();

		assertTrue(service.isPlaying());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(title(2), text(R.id.track_title));
	}

	@Test
	public void liveStreamShowsTheSongOnAir() throws InterruptedException {
		launch(new Intent());
		tapRow(5);
		assertTrue(service.isStreaming());
		// Polls up to 100 times, 50 ms apart, about 5 s in all, while the title line still shows
		// the row's own title; the sleep gives real time for the on-air title to arrive before
		// idle runs what was posted.
		for (int i = 0; i < 100 && text(R.id.track_title).equals(title(5)); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("Stub Radio - 330 Hz Tone", text(R.id.track_title));
		assertEquals("Stub Radio - 330 Hz Tone", service.getTrackTitle());
	}

	@Test
	public void playerErrorShowsInTheTitleLine() {
		// The shadow player raises an error 500 ms into every track, so 600 ms of playback passes
		// it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		launch(new Intent());
		tapRow(0);
		idleFor(600);

		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.audio_playback_error, title(0)), text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}
}
