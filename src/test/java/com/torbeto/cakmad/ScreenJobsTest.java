/*
 * Checks Audio587853's option menu and list against a live AudioService. setUp starts the stub
 * server, makes every media-player data source report a 3000 ms duration and no preparation delay,
 * and prepares the service. open builds the screen, and run hands started intents to the service
 * and the playlist manager, keeping the last dotted segment of each action. Tests drive the
 * toolbar menu and row taps, then compare the list, the playlist manager's current playlist, the
 * saved preferences and the control bar. The short h400dp screen lets scrolling to row 3 move the
 * first fully visible row past 0.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

/** The option submenus, refresh, rotation and restart, and a row tap on Audio587853. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h400dp")
public class ScreenJobsTest {
	private Application app;
	private AudioService service;
	/**
	 * Replaced by every open, so screen() always refers to the latest activity, including one
	 * rebuilt by recreate.
	 */
	private ActivityController<Audio587853> controller;
	/** The actions of the playlist-manager intents the screen started. */
	private final List<String> managerActions = new ArrayList<>();

	@Before
	public void setUp() {
		StubServer.start(StubServer.PORT);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app = RuntimeEnvironment.getApplication();
		service = StartedServices.bindAudioService();
	}

	private Audio587853 screen() {
		return controller.get();
	}

	/** Opens 853 and runs its services until its list shows. */
	private Audio587853 open() {
		controller = Robolectric.buildActivity(Audio587853.class).setup();
		run();
		return screen();
	}

	/** Hands the started intents to AudioService and the playlist manager, as the system would. */
	private void run() {
		for (Intent intent : StartedServices.run(service)) {
			managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	}

	private RecyclerView list() {
		RecyclerView list = screen().findViewById(R.id.recycler);
		// Measures and lays out again at the current bounds, so pending scrolls and adapter
		// changes are applied before positions or view holders are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list;
	}

	private int firstRow() {
		return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	private Menu menu() {
		return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
	}

	/** Picks an options-menu item (a submenu item too) through the toolbar menu. */
	private void choose(int id) {
		// performIdentifierAction also finds items inside the submenus, and run then delivers any
		// intents the choice started.
		menu().performIdentifierAction(id, 0);
		run();
	}

	private boolean checked(int id) {
		// Invalidating and idling makes the screen prepare its menu again from the current state
		// before the check mark is read.
		screen().invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return menu().findItem(id).isChecked();
	}

	private String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tapRow(int index) {
		RecyclerView list = list();
		list.scrollToPosition(index);
		// list() is called again after the scroll so the target row has a laid-out view holder
		// before it is tapped.
		list().findViewHolderForAdapterPosition(index).itemView.performClick();
		run();
	}

	private SharedPreferences prefs() {
		// The preferences file under this name holds the PLAYLIST_MODE and REPEAT_MODE keys the
		// submenus write.
		return app.getSharedPreferences("com.torbeto.cakmad.AudioActivity", 0);
	}

	private void assertPlayingShown(int index) {
		assertTrue(service.isPlaying());
		assertEquals(service.getPlaylist().getItem(index).title, text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
	}

	@Test
	public void refreshExpandsAgainShowsProgressRebuildsAndKeepsThePosition() {
		open();
		assertEquals(4, list().getAdapter().getItemCount());
		list().scrollToPosition(3);
		int position = firstRow();
		assertTrue(position > 0);
		AudioItem before = ((AudioListAdapter) list().getAdapter()).getItem(1);
		// Cleared here, so get(0) below is the first action the refresh started.
		managerActions.clear();

		// Only the looper is idled, so the started EXPAND intent stays pending. In that window the
		// refresh item shows a ProgressBar, the first visible row is saved under listIndex, and
		// the manager's current playlist is an empty shell.
		menu().performIdentifierAction(R.id.refresh, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		assertEquals(position, screen().getPreferences(0).getInt("listIndex", -1));
		Playlist shell = Audio587853_PlaylistManager.getCurrentPlaylist();
		assertEquals(0, shell.size());

		// Delivering EXPAND clears the progress view and rebuilds the playlist. The adapter then
		// holds the new items, not the old instances, and the saved first row is scrolled back
		// into place.
		run();
		assertEquals("EXPAND", managerActions.get(0));
		assertNull(menu().findItem(R.id.refresh).getActionView());
		Playlist rebuilt = Audio587853_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, rebuilt.size());
		AudioItem after = ((AudioListAdapter) list().getAdapter()).getItem(1);
		assertSame(rebuilt.getItem(1), after);
		assertNotSame(before, after);
		assertEquals("Episode 1", after.title);
		assertEquals(position, firstRow());
	}

	@Test
	public void optionSubmenusSaveTheModesAndCheckTheChosenItem() {
		open();
		assertTrue(checked(R.id.shuffle_mode_off));
		assertTrue(checked(R.id.repeat_mode_off));
		choose(R.id.shuffle_mode_on);
		choose(R.id.repeat_mode_single);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		assertTrue(checked(R.id.shuffle_mode_on));
		assertTrue(checked(R.id.repeat_mode_single));

		choose(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertTrue(checked(R.id.repeat_mode_all));

		// Full teardown, then run so that intents started while shutting down are delivered. The
		// reopened screen must read both modes back from preferences, and tapping row 0 passes
		// them to the service's playlist.
		controller.pause().stop().destroy();
		run();
		open();
		assertTrue(checked(R.id.shuffle_mode_on));
		assertTrue(checked(R.id.repeat_mode_all));
		tapRow(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void tapOnARowPlaysIt() {
		open();
		tapRow(1);
		assertPlayingShown(1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void rotationAndRestartKeepTheTrackShown() {
		open();
		tapRow(0);
		assertPlayingShown(0);

		// recreate stands in for a rotation. A stop and restart must also keep the playing track
		// and the pause button shown.
		controller.recreate();
		run();
		assertEquals(4, list().getAdapter().getItemCount());
		assertPlayingShown(0);

		controller.pause().stop();
		run();
		controller.restart().resume();
		run();
		assertPlayingShown(0);
	}
}
