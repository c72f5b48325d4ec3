/*
 * Parcelable track record passed between the service and the screens. Two records count as the
 * same track when their kind, URI and title match. The type decides whether a track is opened from
 * assets, can be cached for offline use, or is a live stream.
 */
package com.beltetra;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a remote file, an asset of the station's folder, or a
 * playlist file (.pls, .m3u) that the playlist managers expand into its entries.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of a track, as named in the station's track-types array.
	 */
	public enum TrackType {
		STREAM, FILE, ASSET, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a name of the track-types array ("stream", "file", "asset", "playlist"); anything
		 * else is a file.
		 */
		public static TrackType fromName(String name) {
			if (name != null) {
				for (TrackType type : values()) {
					// The match ignores case and surrounding spaces: " Stream " gives STREAM,
					// while "video" or null falls back to FILE.
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return FILE;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * A non-null item that stands for "no track".
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		// Two nulls count as the same; a null and a non-null do not.
		return first == second || first != null && first.isSameAs(second);
	}

	/**
	 * Same track: same kind, address and title.
	 */
	public boolean isSameAs(AudioItem other) {
		// description, artist, album and year are not compared.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * A remote file, which the offline cache can keep; live streams and assets are not.
	 */
	public boolean isDownloadable() {
		// For example, a FILE at an https address is downloadable, while a STREAM or an ASSET at
		// the same address is not.
		return type == TrackType.FILE && isRemote();
	}

	/**
	 * The track lives at an http(s) address, which can be shared.
	 */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in CREATOR; type is written by its name and must
		// not be null here.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three constructor arguments read title, description and uri in that order; the
			// type is set after the remaining strings.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
