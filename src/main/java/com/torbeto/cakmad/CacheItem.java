/*
 * A mutable record for one track's cache entry, held in plain public fields. copy gives a separate
 * item with the same four values, so either one can change without touching the other.
 */
package com.torbeto.cakmad;

/**
 * One entry of an {@link AudioCacheMap}: the status of a remote track, whether its file is
 * downloaded ({@code flagged}), the local path of that file and its size.
 */
public class CacheItem {
	/** The states a cached track goes through; the names are broadcast by AudioCacheService. */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status status = Status.NONE;
	public boolean flagged;
	/**
	 * Starts as an empty string, not null, so readers need no null check.
	 */
	public String filePath = "";
	public int size;

	/** Returns a new item that is in no cache: status NONE, not downloaded, no path. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.flagged = flagged;
		item.filePath = filePath;
		item.size = size;
		return item;
	}
}
