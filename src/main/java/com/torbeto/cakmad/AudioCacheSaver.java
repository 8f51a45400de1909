/*
 * Handles one save request per intent on the IntentService worker thread. It looks the map up by
 * file name in AudioCacheService, writes it through save and reports the outcome as a local
 * broadcast carrying the same file name. The static startForeground helper is also used by
 * AudioCacheUpdater.
 */
package com.torbeto.cakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with {@link AudioCacheService#registerCacheMap} under a file name
 * to the app's private file of that name, on its worker thread, then broadcasts SAVED (or ERROR
 * when no map is registered or the write fails) with the file name. It runs in the foreground, as
 * the cache service starts it with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	static final String BROADCAST_SAVED = "com.torbeto.cakmad.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.torbeto.cakmad.AudioCacheSaver.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.torbeto.cakmad.extra.FILENAME";

	/**
	 * Differs from AudioCacheUpdater's id, so each of the two services keeps its own foreground
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start, before the intent is queued for the worker, because a service
		// started with startForegroundService must enter the foreground promptly.
		startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Stays ERROR unless save returns normally; the caught IOException is otherwise dropped.
		String action = BROADCAST_ERROR;
		if (map != null) {
			try {
				save(this, fileName, map);
				action = BROADCAST_SAVED;
			} catch (IOException ignored) {
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		// LocalBroadcastManager delivers only to receivers inside this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Writes the map to the private file {@code fileName}. */
	static void save(Context service, String fileName, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's contents, and try-with-resources closes the stream even
		// when write throws.
		try (OutputStream out = service.openFileOutput(fileName, MODE_PRIVATE)) {
			map.write(out);
		}
	}

	/** Puts a service in the foreground with a plain notification on the cache's channel. */
	static void startForeground(IntentService service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}
}
