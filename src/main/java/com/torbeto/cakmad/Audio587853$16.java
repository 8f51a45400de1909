package com.torbeto.cakmad;

final class Audio587853$16 implements Callbacks.Listener {
	final Audio587853 audio;
	final AudioItem item;

	Audio587853$16(Audio587853 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(Result result) {
		Audio587853.access$3300(audio, item, result);
	}

	@Override
	public final void onTrackInfoError(String html, int error) {
		// Only error codes -3 and -1 keep the returned html; any other error is ignored.
		if (error == -3 || error == -1)
			audio.lastBadHtml = html;
	}
}
