/*
 * A Runnable the caller can post: run() drops the loading dialog and shows a long toast, leaving
 * every track-info field of the screen as it was.
 */
package com.torbeto.cakmad;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user the track info could not be fetched.
 */
final class Audio587853_ShowTrackInfoError implements Runnable {
	final Audio587853 audio;

	Audio587853_ShowTrackInfoError(Audio587853 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio587853.DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
