/*
 * doInBackground and onPostExecute are final, which fixes the order: load runs on the worker
 * thread, then deliver runs on the main thread. Subclasses override load and deliver, or only
 * setDataSource. The tag fields and error are written in load and read in deliver, and AsyncTask
 * makes the worker's writes visible to onPostExecute. Only the first argument given to execute is
 * used.
 */
package com.torbeto.cakmad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: an AsyncTask that reads in the background ({@link #load}) and
 * hands the outcome to its listener on the main thread ({@link #deliver}); a cancelled lookup hands
 * nothing. By default it reads a track's title, album, artist and year tags with a
 * MediaMetadataRetriever on the source {@link #setDataSource} gives it.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
	/** Receives the tags of a track; a missing tag, or every tag when they can't be read, is "". */
	public interface Listener {
		void onMetadataLoaded(String title, String album, String artist, String year);
	}

	final Listener listener;
	final TrackInfoCallback callback;
	String title = "";
	String album = "";
	String artist = "";
	String year = "";
	/** Why the lookup failed; null when it did not. */
	String error;

	MetadataTask(Listener listener, TrackInfoCallback callback) {
		this.listener = listener;
		this.callback = callback;
	}

	@SafeVarargs
	@Override
	protected final Void doInBackground(P... params) {
		// A task cancelled before it runs skips load. AsyncTask then calls onCancelled instead of
		// onPostExecute, so deliver is never reached.
		if (!isCancelled()) {
			try {
				load(params[0]);
			} catch (Exception e) {
				// Any exception from load or setDataSource becomes the error text instead of
				// ending the worker. Tags set before the failure keep their values.
				error = e.toString();
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Void unused) {
		deliver();
	}

	/** Runs in the background: reads the tags of param. */
	void load(P param) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, param);
			title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		} finally {
			// Released even when setDataSource or a read throws.
			retriever.release();
		}
	}

	/** Points retriever at the track param names. */
	void setDataSource(MediaMetadataRetriever retriever, P param) throws Exception {
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing key, which becomes "" here.
		return value != null ? value.trim() : "";
	}

	/**
	 * Runs on the main thread: hands the tags to the listener, and to the callback as a TrackInfo
	 * (null on failure) followed by onComplete(Result.empty()) or onError, since a file track has no
	 * stream status.
	 */
	void deliver() {
		if (listener != null) {
			listener.onMetadataLoaded(title, album, artist, year);
		}
		if (callback != null) {
			if (error == null) {
				// The TrackInfo gets artist, album and year, but not the title.
				TrackInfo info = new TrackInfo();
				info.artist = artist;
				info.album = album;
				info.year = year;
				callback.onInfoLoaded(info);
				callback.onComplete(Result.empty());
			} else {
				callback.onInfoLoaded(null);
				callback.onError(error);
			}
		}
	}
}
