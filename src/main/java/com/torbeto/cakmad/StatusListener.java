package com.torbeto.cakmad;

/**
 * Told by an {@link AudioCacheMap} when one of its items changes; {@code fileName} is the item's
 * key (the source URL) and {@code status} its status after the change.
 */
public interface StatusListener {
	void onStatusChanged(String fileName, CacheItem.Status status);
}
