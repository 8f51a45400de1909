/*
 * Adapts the two-method Callbacks listener to a one-method one: each track-info result is passed
 * straight on, and onTrackInfoError's url and code are ignored, so onMetadataLoaded is the only
 * call the listener gets.
 */
package com.torbeto.cakmad;

/**
 * {@link Callbacks} for a listener that takes only the Result: the stream's status, or
 * {@link Result#empty()} when the lookup failed.
 */
public class ShoutcastMetadataTask extends Callbacks {
	public interface Listener {
		void onMetadataLoaded(Result result);
	}

	public ShoutcastMetadataTask(final Listener listener) {
		super(new Callbacks.Listener() {
			@Override
			public void onTrackInfo(Result result) {
				listener.onMetadataLoaded(result);
			}

			@Override
			public void onTrackInfoError(String url, int code) {
			}
		});
	}
}
