package com.renvinor.jaelani;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable so it can go into a saved instance state and into an
 * intent's extras.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from. The track-type strings of the resource arrays are the lower-case
	 * constant names: "asset", "remote" and "live".
	 */
	public enum Source {
		/** A file under the app's assets, in the playlist's folder. */
		ASSET,
		/** A file on a web server, which can be downloaded. */
		REMOTE,
		/** A live stream: it has no end and cannot be downloaded. */
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Reads a track-type string, e.g. "remote" gives REMOTE. An unknown type throws
		 * IllegalArgumentException.
		 */
		public static Source fromType(String type) {
			return valueOf(type.toUpperCase(Locale.ROOT));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * A placeholder that matches no track of a playlist.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Source.ASSET);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * True for tracks fetched over the network: remote files and live streams.
	 */
	public boolean isRemote() {
		return source != Source.ASSET;
	}

	/**
	 * A track with a web address (remote file or live stream) can share that address; an asset's
	 * uri means nothing outside the app.
	 */
	public boolean isShareable() {
		return isRemote();
	}

	/**
	 * True when other describes the same track: the same uri, title, description and source.
	 * Null matches nothing.
	 */
	public boolean matches(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(description, other.description) && source == other.source;
	}

	/**
	 * Null-safe in both arguments: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
