/*
 * A plain mutable holder; callers set the public fields directly.
 */
package com.torbeto.cakmad;

/**
 * The artist, album and year tags of a track (each "" when the track has no such tag).
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
