/*
 * Items are addressed by a key string. setItemSizeAndStatus sets size and status in one call.
 * startDownload takes an overwrite flag and an autoplay flag with a PendingIntent.
 */
package com.torbeto.cakmad;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it (implemented by {@link AudioCacheService}):
 * read and change the items of the current cache file, download, cancel and delete their files,
 * and choose the cache file.
 */
public interface AudioCacheController {
	void setItemFlag(String key, boolean downloaded);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemSize(String key, int fileSize);

	void setItemSizeAndStatus(String key, int fileSize, CacheItem.Status status);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteItem(String url);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isDownloaded(String key);

	String getFilePath(String key);

	String getTempPath(String key);

	void setCurrentFile(String fileName);
}
