/*
 * Plain JUnit checks on AudioCacheMap with no Android runtime: which setters notify the status
 * listener, how merge copies items, and how a map with capacity 1 pushes out the older key and
 * hands its file to the removal callback.
 */
package com.torbeto.cakmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules of AudioCacheMap: change notices, defaults, merging and its capacity. */
public class AudioCacheMapTest {
	private static final String A = "http://127.0.0.1:8089/audio/a.wav";
	private static final String B = "http://127.0.0.1:8089/audio/b.wav";

	@Test
	public void listenerHearsEachChangeOnce() {
		AudioCacheMap map = new AudioCacheMap(8, null);
		List<String> heard = new ArrayList<>();
		// Records key and status for every notice, so the list shows exactly which calls notified.
		map.statusListener = (key, status) -> heard.add(key + " " + status);
		map.setStatus(A, CacheItem.Status.QUEUED);
		map.setStatus(A, CacheItem.Status.QUEUED);
		map.setDownloaded(A, true);
		map.setFilePath(A, "/x/a.wav");
		map.setSize(A, 0);
		map.setSizeAndStatus(A, 5, CacheItem.Status.DOWNLOADED);
		// Six calls give four notices: both QUEUED calls, one more QUEUED from the three setters
		// in between, and one DOWNLOADED.
		assertEquals(List.of(A + " QUEUED", A + " QUEUED", A + " QUEUED", A + " DOWNLOADED"), heard);
		// The temporary path is the file path with ".part" appended.
		assertEquals("/x/a.wav.part", map.getTempPath(A));
	}

	@Test
	public void mergeTakesTheOtherMapsItemsOverItsOwn() {
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setDownloaded(A, true);
		map.setStatus(B, CacheItem.Status.DOWNLOADED);
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setStatus(A, CacheItem.Status.ERROR);
		map.merge(other);
		// Changing other after the merge does not reach map, so merge copies items rather than
		// sharing them.
		other.setStatus(A, CacheItem.Status.READY);
		assertEquals(CacheItem.Status.ERROR, map.getStatus(A));
		// A's item from other replaces map's own whole, dropping its downloaded flag, while B,
		// only in map, is kept.
		assertFalse(map.isDownloaded(A));
		assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus(B));
	}

	@Test
	public void pastItsCapacityTheOldestItemAndItsFileGo() throws Exception {
		File file = File.createTempFile("cached", ".wav");
		List<String> deleted = new ArrayList<>();
		// Logs each removal's key, path and result.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, result) -> deleted.add(key + " " + path + " " + result));
		map.setFilePath(A, file.getPath());
		map.setDownloaded(A, true);
		// Adding B to a map of capacity 1 pushes A out, and A's file is deleted with it.
		map.setStatus(B, CacheItem.Status.QUEUED);
		assertFalse(map.hasItem(A));
		assertTrue(map.hasItem(B));
		assertFalse(file.exists());
		assertEquals(List.of(A + " " + file.getPath() + " true"), deleted);
	}
}
