/*
 * One method, so a lambda can serve, as AudioCacheMapTest does with its statusListener field.
 */
package com.torbeto.cakmad;

/**
 * Told by an {@link AudioCacheMap} when one of its items changes; {@code key} is the item's
 * key (the source URL) and {@code status} its status after the change.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
