/*
 * Loads a saved audio cache map in the background. A caller starts this IntentService with a file
 * name and an optional merge-and-delete flag. The file is read into an AudioCacheMap sized by
 * AudioCacheService's default and registered there, and the outcome goes out as a local broadcast
 * matched by action and the default category.
 */
package com.torbeto.cakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the app's private file named in the request, on its worker thread,
 * registers it with {@link AudioCacheService#registerCacheMap} under that name and broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR when it cannot. Each broadcast carries the file name and the
 * request's merge-and-delete flag.
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST_LOADED = "com.torbeto.cakmad.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.torbeto.cakmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.torbeto.cakmad.AudioCacheLoader.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.torbeto.cakmad.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.torbeto.cakmad.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		// The name labels the single worker thread that handles queued requests one at a time.
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		// FileNotFoundException is a subclass of IOException, so its catch must stay first or a
		// missing file would report ERROR.
		try {
			AudioCacheService.registerCacheMap(fileName, load(this, fileName));
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			action = BROADCAST_ERROR;
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		// The flag is only echoed back, false when absent, for the broadcast's receiver to act on.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Reads the private file {@code fileName} into a new map. */
	static AudioCacheMap load(Context service, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		// try-with-resources closes the stream even when read fails; the failure leaves as an
		// IOException and becomes ERROR.
		try (InputStream in = service.openFileInput(fileName)) {
			map.read(in);
		}
		return map;
	}
}
