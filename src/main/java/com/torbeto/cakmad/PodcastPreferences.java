/*
 * Answers podcast settings for a context; the player type is fixed, so the context is never read.
 */
package com.torbeto.cakmad;

import android.content.Context;

/**
 * The podcast settings. The app offers no choice of player, so episodes always stream.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
