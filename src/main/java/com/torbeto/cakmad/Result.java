/*
 * Holds the parsed fields of a stream's status page as final values, with one shared instance
 * standing for no data.
 */
package com.torbeto.cakmad;

/**
 * The status of a SHOUTcast v1 stream as its 7.html page gives it: listener counts, stream status,
 * bitrate and the song title now playing. {@link #empty()} is the one "no data" value, compared by
 * identity.
 */
public class Result {
	/**
	 * Built once, so every empty() call returns this same object; a new all-zero Result would not
	 * be identical to it.
	 */
	private static final Result EMPTY = new Result(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String description;

	/**
	 * Package-private, so only code in this package builds a Result; description must be non-null
	 * for getDescription to keep its promise.
	 */
	Result(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
	       int uniqueListeners, int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	public static Result empty() {
		return EMPTY;
	}

	/** The song title now playing, never null. */
	public String getDescription() {
		return description;
	}
}
