package com.torbeto.cakmad;

/**
 * Closes dialog 3 and shows dialog 2 with the item's title and description. A null trackInfo
 * leaves artist, album and year empty.
 */
final class Audio587853$17 implements TrackInfoCallback {
	final Audio587853 audio;
	final AudioItem item;

	Audio587853$17(Audio587853 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio587853.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587853.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio587853.access$5500(audio);
		audio.showDialog(2);
	}
}
