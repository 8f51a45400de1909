/*
 * Opens the Audio587846 screen under Robolectric against a local stub HTTP server and checks what
 * it shows and how its Refresh action behaves, then tests TimeFormat and Blinker on their own.
 * Each test starts the stub server and binds an AudioService through StartedServices; after the
 * activity is set up, StartedServices.run carries out the intents the screen started, so the
 * assertions that follow see the playlist manager's and service's results. The time format checks
 * need no screen, and the blinker is driven purely by moving the main looper's clock.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * The base screen: Audio587846 opened through its launcher intent shows its title, its rows (the
 * feed's episodes through its playlist manager) and a control bar tinted from the toolbar theme;
 * its Refresh expands a changed feed again; then the rules of the time format and the blinker.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

	private AudioService service;

	@Before
	public void bindAudioService() {
		StubServer.start(StubServer.PORT);
		service = StartedServices.bindAudioService();
	}

	/**
	 * Reads the colour of the PorterDuff filter on an ImageView; it throws if the view has no
	 * colour filter set.
	 */
	private static int filterColor(Audio587846 activity, int id) {
		return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
	}

	@Test
	public void launcherOpensTitleRowsAndTintedControlBar() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Audio587846 activity = Robolectric.buildActivity(Audio587846.class, launcher).setup().get();
		StartedServices.run(service);

		String title = activity.getString(R.string.Audio587846_activity_title);
		assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// Six rows once the manager's work has been run; with nothing played yet the title line
		// shows the no_track text.
		assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(activity.getString(R.string.no_track),
		             ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// Bar background: the toolbar colour; icons and texts: the toolbar theme's (white) text colour.
		TypedArray theme = activity.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		// 0 is the fallback when the theme lacks the attribute, and the TypedArray is recycled
		// once read.
		int toolbarColor = theme.getColor(0, 0);
		theme.recycle();
		assertEquals(toolbarColor,
		             ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
		             ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());

		// Shuffle and repeat are off: the same white, dimmer.
		for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
			int color = filterColor(activity, id);
			// Masking with 0xFFFFFF drops the alpha byte, so 0x80FFFFFF passes both checks while
			// opaque 0xFFFFFFFF fails the alpha one.
			assertEquals(0xFFFFFF, color & 0xFFFFFF);
			assertTrue(Color.alpha(color) < 0xFF);
		}
	}

	@Test
	public void refreshExpandsTheChangedFeedAgainThroughTheManager() throws Exception {
		Audio587846 activity = Robolectric.buildActivity(Audio587846.class).setup().get();
		StartedServices.run(service);
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		// Row 3 holds the feed's Episode 1 before the feed file is changed.
		assertEquals("Episode 1", adapter.getItem(3).title);

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// The test rewrites the feed file the stub server returns, so the refresh fetch sees the
		// revised title.
		Path feed = Paths.get("stubs/data/feed.xml");
		String served = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
		try {
			// Matching "Episode 1<" with the following bracket touches only that element's text
			// and leaves a title such as "Episode 10" unchanged.
			Files.write(feed, served.replace("Episode 1<", "Episode 1, revised<").getBytes(StandardCharsets.UTF_8));
			menu.performIdentifierAction(R.id.refresh, 0);
			shadowOf(Looper.getMainLooper()).idle();
			// While the expand is still pending the Refresh item shows a ProgressBar as its action
			// view; run then carries the expand out.
			assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
			StartedServices.run(service);
		} finally {
			// Restores the served file even when an assertion fails, so later tests read the
			// original feed.
			Files.write(feed, served.getBytes(StandardCharsets.UTF_8));
		}
		// After the job the spinner is gone, the row count is unchanged, row 3 has the new title
		// and the stored status is SAVED.
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(6, adapter.getItemCount());
		assertEquals("Episode 1, revised", adapter.getItem(3).title);
		assertEquals(PlaylistStatus.SAVED, Audio587846_PlaylistManager.getStatus(activity));
	}

	@Test
	public void timeFormatEdges() {
		// Negatives and anything below 1000 ms give 0:00, so sub-second parts are cut off; minutes
		// are unpadded below an hour, and from 3600000 ms an hour field appears, e.g. 36061000 ms
		// is 10 h 1 min 1 s, shown as 10:01:01.
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("1:00", TimeFormat.format(60000));
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:00", TimeFormat.format(3600000));
		assertEquals("10:01:01", TimeFormat.format(36061000));
	}

	@Test
	public void blinkerTicksEveryHalfSecondOnlyWhileStarted() {
		int[] ticks = {0};
		Blinker blinker = new Blinker(() -> ticks[0]++);

		// Starting twice must not create two tick chains: 500 ms later there is one tick, not two.
		blinker.startBlink();
		blinker.startBlink();
		idleFor(500);
		assertEquals(1, ticks[0]);
		// Another 1000 ms gives two more ticks, three in all, so a tick falls every 500 ms.
		idleFor(1000);
		assertEquals(3, ticks[0]);

		// After stopBlink no tick fires for 2000 ms; starting again continues counting from 3,
		// with the fourth tick 500 ms later.
		blinker.stopBlink();
		idleFor(2000);
		assertEquals(3, ticks[0]);

		blinker.startBlink();
		idleFor(500);
		assertEquals(4, ticks[0]);
		blinker.stopBlink();
	}

	private static void idleFor(int millis) {
		// Moves the paused main looper's clock forward, running every task that falls due on the
		// way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
