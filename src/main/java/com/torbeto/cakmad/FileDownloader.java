/*
 * IntentService handles requests one after another on a single worker thread, while onStartCommand
 * runs on the main thread for every incoming intent. Cancels are therefore recorded into
 * cancelTimes as they arrive, and checked against the request's timestamp before starting and
 * after every chunk. Data goes into a temp file named after the target path, and only a fully read
 * download is moved to the target. Every broadcast carries all of the request's extras, so the
 * receiver can tell which URL and path it is about.
 */
package com.torbeto.cakmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file at a URL for {@link AudioCacheService}, one request at a time on its worker
 * thread: it asks with the given Accept header, refuses the given MIME types, writes into a
 * temporary file and moves it to the final path. It tells the cache service of each step by local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying the request's
 * extras. A CANCEL request stops the downloads of its URL that were asked for before it.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.torbeto.cakmad.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADED = "com.torbeto.cakmad.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_DOWNLOADING = "com.torbeto.cakmad.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = "com.torbeto.cakmad.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_CANCELLED = "com.torbeto.cakmad.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.torbeto.cakmad.FileDownloader.broadcast.ERROR";

	static final String EXTRA_FROM_URI = "com.torbeto.cakmad.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.torbeto.cakmad.extra.TO_PATH";
	static final String EXTRA_OVERWRITE = "com.torbeto.cakmad.extra.OVERWRITE";
	static final String EXTRA_ERROR_MESSAGE = "com.torbeto.cakmad.extra.ERROR_MESSAGE";
	static final String EXTRA_TIMESTAMP = "com.torbeto.cakmad.extra.TIMESTAMP";
	static final String EXTRA_ACCEPT_HEADER = "com.torbeto.cakmad.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torbeto.cakmad.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.torbeto.cakmad.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.torbeto.cakmad.extra.TOTAL_BYTES";

	/** Sends a PROGRESS broadcast at most this often, in milliseconds. */
	private static final long PROGRESS_INTERVAL = 500;

	/** Per URL, the time of the latest CANCEL request. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must reach a download that is running, so it is noted here, not on the worker.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without a timestamp counts as made now. A later cancel for the same URL
			// replaces the earlier time.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// The cancel was already recorded in onStartCommand, so the queued CANCEL intent has
		// nothing left to do here.
		if (ACTION_CANCEL.equals(request.getAction()))
			return;
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		File target = new File(request.getStringExtra(EXTRA_TO_PATH));
		File temp = new File(AudioCacheMap.tempPathFor(target.getPath()));
		// Catches a cancel that arrived while this request waited in the queue. In that case only
		// CANCELLED is sent, never DOWNLOADING.
		if (isCancelled(request)) {
			send(BROADCAST_CANCELLED, request);
			return;
		}
		send(BROADCAST_DOWNLOADING, request);
		// An existing target without OVERWRITE is reported as DOWNLOADED straight after
		// DOWNLOADING, with no network request made.
		if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			send(BROADCAST_DOWNLOADED, request);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status other than 200 is treated as an error, other 2xx codes included.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null) {
				// Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x" is
				// compared as "audio/mpeg". The refused list therefore matches only lowercase
				// entries.
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (refused.contains(type))
					throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the length is unknown. read then never equals total,
			// and progress goes out on the interval alone.
			long total = connection.getContentLength();
			long read = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					read += n;
					// Checked after the chunk is written, so a cancel takes effect once the
					// current read returns, at most one 16 KB buffer later.
					if (isCancelled(request)) {
						cancelled = true;
						break;
					}
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always sends progress. The read
					// == total test forces a final full-size broadcast even inside the interval.
					// For example, with total 20000 and chunks of 16384 and 3616, both chunks send
					// progress.
					if (now - lastProgress >= PROGRESS_INTERVAL || read == total) {
						lastProgress = now;
						sendProgress(request, read, total);
					}
				}
			}
			// Reached after try-with-resources has closed both streams, so the temp file is no
			// longer open when it is deleted.
			if (cancelled) {
				temp.delete();
				send(BROADCAST_CANCELLED, request);
				return;
			}
			// The old target is removed first, because File.renameTo does not replace an existing
			// file on every file system.
			target.delete();
			if (!temp.renameTo(target))
				throw new IOException("Unable to move " + temp + " to " + target);
			send(BROADCAST_DOWNLOADED, request);
		} catch (IOException e) {
			// Every IOException lands here, including the status, content-type and rename ones
			// thrown above. The partial temp file is removed, and ERROR carries the message, or
			// the exception's string when there is no message.
			temp.delete();
			Intent error = result(BROADCAST_ERROR, request);
			error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** True when a CANCEL for the request's URL came after the request was made. */
	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		// A cancel with exactly the request's timestamp also counts. A request without a timestamp
		// reads as 0, so any cancel recorded for its URL stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
	}

	private void sendProgress(Intent request, long read, long total) {
		Intent progress = result(BROADCAST_PROGRESS, request);
		progress.putExtra(EXTRA_PROGRESS_BYTES, read);
		progress.putExtra(EXTRA_TOTAL_BYTES, total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}

	private void send(String action, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
	}

	/** A broadcast with the given action carrying every extra of the request. */
	private static Intent result(String action, Intent request) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so FROM_URI, TO_PATH and the rest come back
		// to the receiver as they were sent.
		result.putExtras(request);
		return result;
	}
}
