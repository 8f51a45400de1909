/*
 * Serves SET_DOWNLOADED requests one at a time on the IntentService worker thread. The map is
 * looked up in AudioCacheService first, so a map already in use there is changed in place.
 * Otherwise it is loaded or created and then registered, and AudioCacheSaver.save writes it back
 * under the same file name.
 */
package com.torbeto.cakmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one: it
 * takes that file's registered map (or reads the file, or starts an empty map), marks the key
 * downloaded at the given path, saves the file and broadcasts SAVED with the request's extras
 * (ERROR when the file cannot be read or written). It runs in the foreground, as the cache service
 * starts it with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.torbeto.cakmad.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_SAVED = "com.torbeto.cakmad.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.torbeto.cakmad.AudioCacheUpdater.broadcast.ERROR";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torbeto.cakmad.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.torbeto.cakmad.extra.KEY";
	static final String EXTRA_PATH = "com.torbeto.cakmad.extra.PATH";

	private static final int NOTIFICATION_ID = 0x5a7f;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a reply broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String action = BROADCAST_SAVED;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				// Registered so later requests for this file reuse the same object instead of
				// reading the file again.
				AudioCacheService.registerCacheMap(fileName, map);
			}
			// These are three separate updates: the first creates the item if needed, possibly
			// evicting an older one, and a status listener on the map can be told after each. The
			// map in memory keeps these changes even if the save below fails.
			map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, map);
		} catch (IOException e) {
			action = BROADCAST_ERROR;
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request (file name, key, path), so a receiver can match the
		// reply to its request.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
