/*
 * Takes the result of one item's tag lookup and turns it into the Audio587853 track-info dialog,
 * replacing the loading dialog and clearing the screen's pending task.
 */
package com.torbeto.cakmad;

/**
 * Closes the loading dialog and shows the track-info dialog with the item's title, description
 * and tags. A null trackInfo leaves artist, album and year empty.
 */
final class Audio587853_TrackTagsCallback implements TrackInfoCallback {
	final Audio587853 audio;
	final AudioItem item;

	Audio587853_TrackTagsCallback(Audio587853 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(Audio587853.DIALOG_TRACK_INFO_LOADING);
		audio.infoLoadTask = null;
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
		audio.trackInfoScrollY = 0;
		// Every text field is filled before the flag turns true, and pendingInfoItem is cleared
		// just before showDialog. The dialog therefore opens with this item's complete texts.
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(Audio587853.DIALOG_TRACK_INFO);
	}
}
