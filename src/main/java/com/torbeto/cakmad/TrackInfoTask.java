/*
 * Passes null for the MetadataTask listener and hands the callback on unchanged.
 */
package com.torbeto.cakmad;

/**
 * {@link UrlMetadataTask} for a {@link TrackInfoCallback}: the tags of a remote track.
 */
public class TrackInfoTask extends UrlMetadataTask {
	public TrackInfoTask(TrackInfoCallback callback) {
		super(null, callback);
	}
}
