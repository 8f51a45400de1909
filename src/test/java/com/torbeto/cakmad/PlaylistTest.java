/*
 * Exercises Playlist on its own and through the list adapter. Small playlists from the playlist
 * helper drive checks of how advance and playPrevious move the current index under each repeat and
 * shuffle mode. Other tests cover how a feed is parsed into items, how cancel cuts off a feed
 * request that never gets an answer, what survives a save and load through the playlist file, and
 * how the adapter renders rows and forwards taps. Each test builds its own playlist. Only the
 * application context is shared, and the file round trip writes into it.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Playlist rules, feed parsing, the playlist file and the list adapter. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The Robolectric application context: the playlist file saves and loads through it, and the
	 * adapter test wraps it in the app theme.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds asset tracks with ids t0.wav, t1.wav and onward and titles "Track 0", "Track 1" and
	 * onward; the same texts array fills both text arguments. With 3 tracks the ids run t0.wav to
	 * t2.wav, which is why the round trip finds t1.wav at index 1.
	 */
	private static Playlist playlist(int tracks) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", "Test");
		String[] files = new String[tracks];
		String[] texts = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".wav";
			texts[i] = "Track " + i;
			types[i] = "asset";
		}
		return expander.expand(files, texts, texts, types).build();
	}

	@Test
	public void sequentialAdvanceStopsAtTheEndUnlessAllTracksRepeat() {
		Playlist p = playlist(3);
		// From a freshly built playlist, a manual advance lands on index 0. Two completed advances
		// then reach 2, and a third returns false and leaves the index at 2.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.COMPLETED);
		p.advance(Playlist.AdvanceReason.COMPLETED);
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS the same completed advance at the last index wraps to 0, and
		// playPrevious from 0 wraps back to 2; under OFF, playPrevious at 0 stays at 0.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.playPrevious();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		p.playPrevious();
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void oneTrackRepeatsACompletedTrackButMovesOnManually() {
		Playlist p = playlist(3);
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// ONE_TRACK replays index 1 on a completed advance but moves to 2 on a manual one. A
		// manual advance from the last index then returns false, so ONE_TRACK never wraps a manual
		// advance.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist p = playlist(8);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(5);
		// The index current after shuffle is counted first. Every later advance must add a new
		// index, because HashSet.add returns false on a repeat. The loop ends when advance returns
		// false, and the final size of 8 shows that all eight tracks were reached.
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(p.getCurrentIndex());
		while (p.advance(Playlist.AdvanceReason.COMPLETED))
			assertTrue(played.add(p.getCurrentIndex()));
		assertEquals(8, played.size());
	}

	@Test
	public void feedItemsWithoutEnclosureAreSkippedAndMissingChannelFieldsKeepTheCopiedOnes() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/feed", "Feed");
		// Set before parsing; the feed's channel has only a title, so these two values must
		// survive parseFeed unchanged.
		expander.author = "Copied Author";
		expander.category = "Copied";
		// The first item has no enclosure and must be dropped, leaving one item. CDATA keeps the
		// description's markup verbatim, and the absence of artist and image elements leaves
		// artist and artworkUrl null.
		String feed = "<rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>No audio</title></item>"
				+ "<item><title>One</title><description><![CDATA[First <b>one</b>]]></description>"
				+ "<enclosure url=\"http://127.0.0.1:8089/audio/episode1.wav\" type=\"audio/wav\"/></item>"
				+ "</channel></rss>";
		expander.parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
		Playlist p = expander.build();
		assertEquals(1, p.size());
		AudioItem item = p.getItem(0);
		assertEquals("One", item.title);
		assertEquals("First <b>one</b>", item.description);
		assertNull(item.artist);
		assertEquals("Copied Author", p.author);
		assertEquals("Copied", p.category);
		assertNull(p.artworkUrl);
	}

	@Test
	public void cancelCutsOffAFeedRequestThatGetsNoAnswer() throws Exception {
		// Accept is never called on this loopback socket, so a request to its port gets no answer
		// and the expander's fetch blocks.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/feed", "Feed");
			String[] one = {"http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml"};
			// expand blocks on the request, so it runs on its own thread. The one URL fills the
			// first three arguments, with the type "podcast".
			Thread worker = new Thread(() -> expander.expand(one, one, one, new String[] {"podcast"}));
			worker.start();
			// The 300 ms pause gives the worker time to reach the blocked request before isRunning
			// is checked.
			Thread.sleep(300);
			assertTrue(expander.isRunning());
			expander.cancel();
			// The 5 s bound on join means a cancel that fails to unblock the request shows up as a
			// live worker rather than as a hung test.
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertTrue(expander.isCancelled());
			assertNull(expander.build());
		}
	}

	@Test
	public void playlistFileRoundTrip() throws Exception {
		Playlist p = playlist(3);
		// Non-default values for id, repeat mode, current index and one artist are set before
		// saving, so the load shows that each of them is carried.
		p.playlistId = "com.torbeto.cakmad.Test";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		p.getItem(1).artist = "Artist";
		Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
		out.save(context, "round.json");

		Playlist.PlaylistFile in = new Playlist.PlaylistFile();
		in.load(context, "round.json");
		Playlist q = in.toPlaylist(context);
		// The saved and loaded timestamps match, so the timestamp is stored in the file rather
		// than set again on load.
		assertEquals(out.timestamp, in.timestamp);
		assertTrue(q.isEquivalent(p));
		assertEquals("com.torbeto.cakmad.Test", q.playlistId);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(2, q.getCurrentIndex());
		assertEquals("Artist", q.getItem(1).artist);
		assertTrue(q.getItem(0).isAsset());
		// isSamePlaylist is false for null, isEquivalent is false for a playlist of another
		// length, indexOfId looks items up by file name, and the empty item never matches a real
		// track.
		assertFalse(q.isSamePlaylist(null));
		assertFalse(q.isEquivalent(playlist(2)));
		assertEquals(1, q.indexOfId("t1.wav"));
		assertFalse(AudioItem.areSameTrack(AudioItem.emptyItem(), q.getItem(0)));

		try {
			new Playlist.PlaylistFile().load(context, "missing.json");
			// Reached only if load returns normally for a file that was never saved.
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
			// a missing file is told apart from other read errors
		}
	}

	@Test
	public void adapterShowsRowsMarksTheCurrentTrackAndForwardsTapsAndContextMenus() {
		// The adapter and the RecyclerView both get the app theme through the wrapper.
		Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
		Playlist p = playlist(3);
		p.setCurrentIndex(1);
		p.playbackState = AudioService.State.Paused;
		// Slot 0 holds the position passed to the tap listener and slot 1 the position passed to
		// the context-menu listener; -1 means that listener was never called.
		int[] tapped = {-1, -1};
		AudioListAdapter adapter = new AudioListAdapter(themed, position -> tapped[0] = position,
				(menu, position) -> tapped[1] = position, null, R.layout.audio_list_row_audio587846);
		// Before setPlaylist the adapter has no rows.
		assertEquals(0, adapter.getItemCount());
		RecyclerView list = new RecyclerView(themed);
		list.setLayoutManager(new LinearLayoutManager(themed));
		list.setAdapter(adapter);
		adapter.setPlaylist(p);
		// No window lays this list out, so it is measured and laid out by hand at 480 by 1600. All
		// three rows fit, so each child index equals its adapter position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);

		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Track 1", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		// Only the current row, index 1, is expected to show the state view, and its content
		// description follows playbackState, giving "Paused".
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
		assertEquals("Paused", row.findViewById(R.id.row_state).getContentDescription());
		row.performClick();
		// Building row 2's context menu drives the menu listener, the way a long press would.
		list.getChildAt(2).createContextMenu(new ContextMenuBuilder(themed));
		assertEquals(1, tapped[0]);
		assertEquals(2, tapped[1]);
	}
}
