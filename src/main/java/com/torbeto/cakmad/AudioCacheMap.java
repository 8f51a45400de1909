/*
 * Keeps, per source URL, a mutable CacheItem under one lock and hands readers copies or plain
 * values. Every setter goes through update, which creates a missing item, evicts the oldest
 * entries when a new key would exceed capacity, and then, with the lock released, deletes evicted
 * downloaded files and calls the delete and status listeners. merge, read and write move whole
 * item sets between maps and streams without evicting or notifying anyone. Insertion order in the
 * LinkedHashMap decides which entry is oldest.
 */
package com.torbeto.cakmad;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: for each source URL its {@link CacheItem} (status, downloaded
 * flag, size, local file path). It tells its {@link StatusListener} of every change, merges
 * another map into itself, reads and writes itself for AudioCacheLoader and AudioCacheSaver, and
 * holds at most {@code capacity} items: past that the oldest item is dropped and its file deleted,
 * which its {@link CacheDeleteListener} hears of. Every method is safe to call from any thread.
 */
public class AudioCacheMap {
	/** Told when the map deletes the file of an item it drops. */
	public interface CacheDeleteListener {
		/**
		 * result is what File.delete returned, so false means the file was found but is still on
		 * disk.
		 */
		void onCacheDelete(String key, String path, boolean result);
	}

	/** The "no real map" value, compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * update reads it once into a local, so the null check and the call use the same listener even
	 * if another thread replaces it meanwhile.
	 */
	public volatile StatusListener statusListener;
	public volatile CacheDeleteListener deleteListener;

	private final int capacity;
	/**
	 * Insertion order, not access order: a key keeps its place when its item changes or when merge
	 * or read replaces it, and the first entry is the next one evicted.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The folder downloads go to: "audio" in the app's cache folder, which Android gives every app
	 * process as java.io.tmpdir (so no Context is needed).
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** A file path in the download folder for this URL: its hash and its last path segment. */
	public String generateFilePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int end = name.indexOf('?');
		if (end >= 0)
			name = name.substring(0, end);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/** The path a file is downloaded to before it is moved to {@code path}. */
	static String tempPathFor(String path) {
		return path + ".part";
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** A copy of the item, or {@link CacheItem#empty()} for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The copy keeps callers from changing the stored item without the lock and without
		// listeners hearing of it.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	/** The item's file path, "" when it has none. */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	public synchronized String getTempPath(String key) {
		String path = getFilePath(key);
		return path.length() > 0 ? tempPathFor(path) : "";
	}

	public void setStatus(String key, CacheItem.Status status) {
		// -1 and null are update's "leave unchanged" markers, so each setter touches only its own
		// field.
		update(key, -1, status, null, null);
	}

	public void setDownloaded(String key, boolean downloaded) {
		update(key, -1, null, downloaded, null);
	}

	public void setSize(String key, int size) {
		update(key, size, null, null, null);
	}

	public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		update(key, size, status, null, null);
	}

	public void setFilePath(String key, String path) {
		update(key, -1, null, null, path);
	}

	/**
	 * Sets the given parts of the key's item (creating it), then tells the listeners of a change
	 * and of a dropped item, outside the lock. A size below zero is left unchanged.
	 */
	private void update(String key, int size, CacheItem.Status status, Boolean downloaded, String path) {
		// changed and the dropped lists carry work out of the synchronized block, so file deletion
		// and listener calls run without the map's lock held.
		CacheItem.Status changed = null;
		List<CacheItem> dropped = new ArrayList<>();
		List<String> droppedKeys = new ArrayList<>();
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item == null) {
				Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
				// Eviction runs only for a new key. Example: capacity 3 holding a, b, c plus a new
				// key d removes a and leaves b, c, d. A map left over capacity by merge or read is
				// trimmed here in one go.
				while (items.size() >= capacity && oldest.hasNext()) {
					Map.Entry<String, CacheItem> entry = oldest.next();
					droppedKeys.add(entry.getKey());
					dropped.add(entry.getValue());
					oldest.remove();
				}
				item = new CacheItem();
				items.put(key, item);
			}
			boolean change = false;
			// A field changes only when a value is given and differs, so repeating the same set is
			// silent.
			if (size >= 0 && item.size != size) {
				item.size = size;
				change = true;
			}
			if (status != null && item.status != status) {
				item.status = status;
				change = true;
			}
			if (downloaded != null && item.flagged != downloaded) {
				item.flagged = downloaded;
				change = true;
			}
			if (path != null && !path.equals(item.filePath)) {
				item.filePath = path;
				change = true;
			}
			// One notification per call, carrying the item's status after the change, even when
			// only size, flag or path changed.
			if (change)
				changed = item.status;
		}
		for (int i = 0; i < dropped.size(); i++) {
			CacheItem item = dropped.get(i);
			CacheDeleteListener listener = deleteListener;
			// Only items marked downloaded whose path names an existing file are deleted; the
			// delete listener hears only of those attempts.
			if (item.flagged && item.filePath.length() > 0 && new File(item.filePath).exists()) {
				boolean result = new File(item.filePath).delete();
				if (listener != null)
					listener.onCacheDelete(droppedKeys.get(i), item.filePath, result);
			}
		}
		StatusListener listener = statusListener;
		if (changed != null && listener != null)
			listener.onStatusChanged(key, changed);
	}

	/** Copies every item of {@code other} into this map; on the same key, other's item wins. */
	public void merge(AudioCacheMap other) {
		// The items are copied under other's lock, and that lock is released before this map's
		// lock is taken, so the two are never held together. putAll applies no capacity limit and
		// tells no listener.
		LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				copies.put(entry.getKey(), entry.getValue().copy());
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/** Writes every item to {@code out}, which it leaves open. */
	public synchronized void write(OutputStream out) throws IOException {
		// After the count, each item is key, status name, downloaded flag, size, file path, and
		// read consumes them in that order. The stream is flushed, not closed, so out stays open.
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.status.name());
			data.writeBoolean(item.flagged);
			data.writeInt(item.size);
			data.writeUTF(item.filePath);
		}
		data.flush();
	}

	/** Reads the items {@link #write(OutputStream)} wrote into this map. */
	public synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// Items are added to what the map already holds, replacing equal keys. A stream that ends
		// early throws EOFException and keeps the items read before it, and an unknown status name
		// makes valueOf throw IllegalArgumentException.
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String key = data.readUTF();
			item.status = CacheItem.Status.valueOf(data.readUTF());
			item.flagged = data.readBoolean();
			item.size = data.readInt();
			item.filePath = data.readUTF();
			items.put(key, item);
		}
	}
}
