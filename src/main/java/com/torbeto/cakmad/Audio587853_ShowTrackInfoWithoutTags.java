/*
 * Fallback for a track whose tags cannot be read: run() clears the screen's pending lookup and
 * item, fills the track-info fields from the item alone and opens the info dialog.
 */
package com.torbeto.cakmad;

/**
 * Closes the loading dialog and shows the track-info dialog with only the item's title and
 * description; every other track-info field is set empty.
 */
final class Audio587853_ShowTrackInfoWithoutTags implements Runnable {
	final Audio587853 audio;
	final AudioItem item;

	Audio587853_ShowTrackInfoWithoutTags(Audio587853 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio587853.DIALOG_TRACK_INFO_LOADING);
		audio.infoLoadTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The new dialog starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio587853.DIALOG_TRACK_INFO);
	}
}
