/*
 * A plain value holder whose predicates classify the source and the uri's scheme; the Parcel
 * methods write and read all seven fields in one fixed order.
 */
package com.torbeto.cakmad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream, with its display
 * texts and tags. Parcelable, so screens can keep it in their saved state and pass it in intents.
 */
public class AudioItem implements Parcelable {

	/** Where the track comes from. */
	public enum Source {
		ASSET, URL, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * Its uri is null, so isSameTrack returns false for it, even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.URL);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	/**
	 * artist, album and year stay null until they are set directly.
	 */
	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// Must read in writeToParcel's order; the source travels as its enum name.
		source = Source.valueOf(in.readString());
	}

	/** The placeholder that matches no real track. */
	public static AudioItem emptyItem() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file that can be downloaded to the cache. */
	public boolean isCacheable() {
		// Only URL sources with an http or https uri; ASSET and LIVE never qualify.
		return source == Source.URL && isHttp();
	}

	/** The uri is a public web address worth showing or sharing. */
	public boolean showsUrl() {
		return !isAsset() && isHttp();
	}

	private boolean isHttp() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other) {
		// Compares uri and source only; titles and tags are ignored, so one address listed as URL
		// and as LIVE counts as two tracks.
		return other != null && uri != null && uri.equals(other.uri) && source == other.source;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
