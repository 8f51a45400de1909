/*
 * Gives MetadataTask the retriever source for a URL; the public constructor takes only a listener,
 * the package one a callback too.
 */
package com.torbeto.cakmad;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http) track from its URL; see {@link MetadataTask}.
 */
public class UrlMetadataTask extends MetadataTask<String> {
	public UrlMetadataTask(MetadataTask.Listener listener) {
		super(listener, null);
	}

	UrlMetadataTask(MetadataTask.Listener listener, TrackInfoCallback callback) {
		super(listener, callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// The overload with a header map is the one that takes network URLs; the map is empty, so
		// no extra request headers go out.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
