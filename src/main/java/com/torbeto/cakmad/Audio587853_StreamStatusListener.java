/*
 * Passes a live stream's status lookup back to its Audio587853 screen. A result goes to
 * showShoutcastInfo with the item this listener was built for, and only certain error codes record
 * the failed URL.
 */
package com.torbeto.cakmad;

final class Audio587853_StreamStatusListener implements Callbacks.Listener {
	final Audio587853 audio;
	final AudioItem item;

	Audio587853_StreamStatusListener(Audio587853 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(Result result) {
		audio.showShoutcastInfo(item, result);
	}

	@Override
	public final void onTrackInfoError(String url, int code) {
		// Only ERROR_UNPARSABLE and ERROR_IO keep the stream URL; any other code is ignored.
		if (code == Callbacks.ERROR_UNPARSABLE || code == Callbacks.ERROR_IO)
			audio.lastFailedUrl = url;
	}
}
