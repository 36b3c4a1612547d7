/*
 * A mutable track record. The checks on uri sort a track into remote (http or https), local file
 * (absolute path or file:) and asset (a bare name), and AudioService uses them to pick where it
 * plays from. isSameAs compares uris and never matches an empty one, which is what makes the
 * shared empty item match nothing. writeToParcel and CREATOR have to list the fields in the same
 * order.
 */
package net.rendavo.mohamedelfaid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an episode of a feed or an entry of the podcast's resource arrays.
 * Parcelable because screens keep it in their saved state and AudioService sends it with its
 * state broadcasts. The uri is both what is played and the key of the download cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of entry, as named in the podcast's track types array. Only a FEED is expanded into
	 * episodes; a STREAM is live and can be neither downloaded nor set as a ringtone.
	 */
	public enum TrackType {
		FILE,
		STREAM,
		FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Reads a track types entry; an empty or unknown entry is a plain file. */
		static TrackType parse(String name) {
			for (TrackType type : values()) {
				// Trimmed and compared without case, so " feed " and "Feed" both give FEED. A null
				// entry is compared as empty and ends up as FILE.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return FILE;
		}
	}

	/** Shared item that stands for "no track": its uri is empty, so it matches nothing. */
	private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.FILE);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	/** Publication date as the feed gives it (RFC 822), parsed later by DateParser. */
	public String pubDate;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public TrackType type;

	/**
	 * Package-private. artist, album, pubDate and duration start as null or 0 and are set
	 * afterwards through the public fields.
	 */
	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		// The same instance every time, so callers can test for it with ==, as
		// AudioService.getNowPlayingText does. Its fields are public, so a change to them would
		// affect every holder.
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// False when either side is null, and also for an item whose uri is empty, even when
		// compared with itself.
		return (a != null) && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return (other != null) && (uri != null) && (uri.length() > 0) && uri.equals(other.uri);
	}

	/** A file or stream fetched over the network. */
	public boolean isRemote() {
		String lower = (uri == null) ? "" : uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** A file already on the device, given by path or file: uri. */
	public boolean isLocalFile() {
		// Case-sensitive, unlike isRemote, so "FILE:" is not treated as local.
		return (uri != null) && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	/** A bare name: the file sits in the app's assets, in the playlist's folder. */
	public boolean isAsset() {
		return (uri != null) && (uri.length() > 0) && !uri.contains(":") && !uri.startsWith("/");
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
		// Written by name, so type must not be null.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(pubDate);
		// CREATOR reads back in this order: uri, title, description, type name, artist, album,
		// pubDate, duration.
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls take uri,
			// title and description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
