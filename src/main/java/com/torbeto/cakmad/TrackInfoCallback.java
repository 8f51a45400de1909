/*
 * All three methods have empty default bodies, so an implementer overrides only what it needs;
 * with no abstract method the interface is not a functional one and cannot be written as a lambda.
 */
package com.torbeto.cakmad;

/**
 * Receives the outcome of a track-info lookup ({@link Callbacks}, {@link AssetMetadataTask},
 * {@link TrackInfoTask}). Each caller implements only the methods it uses; the lookups call them on
 * the main thread, and not at all once cancelled.
 * <ul>
 * <li>{@link #onComplete(Result)}: the stream status of a live stream, or {@link Result#empty()}
 * for a file track (it has no stream status);</li>
 * <li>{@link #onError(String)}: the lookup failed;</li>
 * <li>{@link #onInfoLoaded(TrackInfo)}: the tags of a file track, null when they could not be read.</li>
 * </ul>
 */
public interface TrackInfoCallback {
	default void onComplete(Result result) {
	}

	default void onError(String message) {
	}

	default void onInfoLoaded(TrackInfo trackInfo) {
	}
}
