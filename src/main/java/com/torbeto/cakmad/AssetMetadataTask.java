/*
 * Feeds a bundled asset's byte range to a MediaMetadataRetriever for MetadataTask; the two
 * constructors choose whether results go to a Listener or a TrackInfoCallback.
 */
package com.torbeto.cakmad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset track, opened with AssetManager.openFd; see
 * {@link MetadataTask}. The descriptor is closed once the retriever has it.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public AssetMetadataTask(MetadataTask.Listener listener) {
		super(listener, null);
	}

	public AssetMetadataTask(TrackInfoCallback callback) {
		super(null, callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// Runs even when setDataSource throws, so the descriptor is closed on both paths.
			afd.close();
		}
	}
}
