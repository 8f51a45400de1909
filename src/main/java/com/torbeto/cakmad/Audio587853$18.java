package com.torbeto.cakmad;

/**
 * Shows dialog 2 with only the item's title and description; every other track-info field is set
 * empty.
 */
final class Audio587853$18 implements Runnable {
	final Audio587853 audio;
	final AudioItem item;

	Audio587853$18(Audio587853 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio587853.access$5300(audio);
		Audio587853.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587853.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
