/*
 * Holds a podcast's ordered tracks and a cursor into them, and carries the two background jobs
 * that produce such playlists. PlaylistBuilder either copies resource arrays as they are or, on a
 * worker thread, replaces each feed entry with the episodes of its RSS; build() then snapshots
 * everything into a new Playlist. PlaylistStore turns a Playlist into JSON and back, with a write
 * timestamp. Both jobs share volatile flags with the main thread, which may cancel them at any
 * time, and a cancelled or failed job never yields a playlist. Every cursor move goes through
 * neighbour, which applies playback order and repeat mode together.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A podcast's tracks with a cursor. Screens build it from the resource arrays, the playlist
 * managers expand its feed into episodes (PlaylistBuilder) and keep it in a file (PlaylistStore),
 * and AudioService plays it, moving the cursor by repeat mode and playback order.
 */
public class Playlist {
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaybackOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistType {
		MANUAL
	}

	/** Why the cursor moves on: a user's request, or the end of the track playing. */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/**
	 * Compared by isSameAs; build() also splits it at '/' for classNameSuffix.
	 */
	public String id;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public String language;
	/** Asset folder of asset tracks; may be null or empty. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	/** Mirror of AudioService's state, drawn by the list rows; the service keeps its own current. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** Episode screen that shows this playlist's tracks; null after an expansion. */
	public String activityClassName;
	/**
	 * Podcast tag (the id before '/') that the owning episode screen's class name contains. Unlike
	 * activityClassName it is rebuilt from the id, so it survives expansion.
	 */
	public String classNameSuffix;

	/**
	 * Package-visible so the builder and the store can fill it directly; its order is the
	 * sequential play order and its indices are the cursor's range.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no track chosen; setCurrentIndex accepts any value, so readers check it with
	 * isValidIndex.
	 */
	private int currentIndex = -1;
	/** Play order of the indices while shuffling, drawn when first needed. */
	private List<Integer> shuffleOrder;

	/**
	 * Instances come only from build() and fromJson.
	 */
	private Playlist() {
	}

	/** Nothing needs preparing; callers call it before comparing playlists. */
	public static void prepare() {
	}

	/**
	 * Tells whether the podcast's arrays hold a feed, which the playlist manager loads or expands
	 * instead of the screen building the playlist from the arrays at once.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array, so unmatched trailing entries are ignored; a feed entry with
		// an empty file name does not count.
		for (int i = 0; (i < types.length) && (i < files.length); i++) {
			if ((AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) && (files[i].length() > 0)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Moves the cursor, even to an index that holds no item. */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** Returns null for an invalid index, -1 included. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * Matches by AudioItem.isSameAs and returns the first hit, so a later duplicate is never
	 * found.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even items whose uri is null.
			if ((uri != null) && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	/** Same podcast playlist: equal ids, whichever instance holds them. */
	public boolean isSameAs(Playlist other) {
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/** The very same instance. */
	public boolean isSamePlaylist(Playlist other) {
		return this == other;
	}

	/** Moves the cursor back in playback order; at the start it wraps only when repeating all. */
	public boolean previous() {
		return moveTo(neighbour(-1));
	}

	/**
	 * Moves the cursor on in playback order. A completed track plays again when repeating one
	 * track; past the end the cursor wraps when repeating all and otherwise stays, returning false.
	 */
	public boolean advance(AdvanceReason reason) {
		// Only a completed track repeats: a manual skip under ONE_TRACK still moves on. Returns
		// true without moving the cursor, or false when there is no current track.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
			return isValidIndex(currentIndex);
		}
		return moveTo(neighbour(1));
	}

	private boolean moveTo(int index) {
		// neighbour reports an end as -1; the cursor then stays put, so the last track remains
		// current.
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/** The index one step (1 or -1) from the cursor in playback order, -1 past an end. */
	private int neighbour(int step) {
		int count = items.size();
		if (count == 0) {
			return -1;
		}
		boolean shuffle = playbackOrder == PlaybackOrder.SHUFFLE;
		// The shuffled order is drawn once and reused while the item count stays the same, so
		// stepping back and forth retraces it; any change in count draws a new one.
		if (shuffle && ((shuffleOrder == null) || (shuffleOrder.size() != count))) {
			shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				shuffleOrder.add(i);
			}
			Collections.shuffle(shuffleOrder);
		}
		int position;
		// With no current track, a forward step starts at the first position and a back step at
		// the last, of the shuffled order when shuffling.
		if (!isValidIndex(currentIndex)) {
			position = (step > 0) ? 0 : count - 1;
		} else {
			// When shuffling, the cursor is mapped to its position in shuffleOrder, stepped there,
			// and mapped back to an item index on return.
			position = (shuffle ? shuffleOrder.indexOf(currentIndex) : currentIndex) + step;
			if ((position < 0) || (position >= count)) {
				// Example with 3 items: stepping on from position 2 gives 3, which wraps to (3 +
				// 3) % 3 = 0 when repeating all and otherwise returns -1; stepping back from 0
				// gives -1, which wraps to 2.
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return -1;
				}
				position = (position + count) % count;
			}
		}
		return shuffle ? shuffleOrder.get(position) : position;
	}

	/**
	 * Builds a playlist from a podcast's four parallel arrays (files, titles, descriptions, track
	 * types). addTracks runs on a manager's worker thread and expands each feed entry by fetching
	 * and parsing its RSS; cancel comes from the main thread and stops it.
	 */
	public static class PlaylistBuilder {
		/**
		 * Seeded by the caller, then overwritten by the channel title, description, author, link
		 * and image while a feed is parsed, so with several feeds the last one read wins.
		 */
		public String id;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public String language;
		public String detailActivityClassName;
		public PlaylistType type = PlaylistType.MANUAL;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/** Namespace of the iTunes podcast tags, whatever prefix a feed gives it. */
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		/**
		 * progress moves from PENDING to RUNNING when addTracks starts and to DONE when it returns
		 * or throws; nothing here resets it.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile int progress = PENDING;
		private volatile boolean cancelled;
		/**
		 * Set by any unreadable feed; later entries are still processed, but build() then returns
		 * null.
		 */
		private volatile boolean failed;
		/** The feed download in progress, so cancel can break it off. */
		private volatile HttpURLConnection connection;

		/** A screen's builder; it takes its tracks from the resources later. */
		public PlaylistBuilder(Context context) {
		}

		/** A manager's builder, seeded with the playlist it expands. */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the arrays' entries as they are; feeds are left unexpanded. */
		public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// All four arrays are indexed up to the files array's length, so each must be at least
			// that long.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * Adds the entries, fetching each feed and adding its episodes in its place. Blocks on
		 * the network: call it off the main thread. A feed that cannot be read makes build()
		 * return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			progress = RUNNING;
			try {
				// Checked before each entry, so a cancel skips the remaining feeds; a feed already
				// downloading is broken off by cancel's disconnect.
				for (int i = 0; (i < files.length) && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (type != AudioItem.TrackType.FEED) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
						continue;
					}
					try {
						readFeed(files[i]);
					} catch (IOException e) {
						// After a cancel an IOException is the result of the disconnect, not a
						// broken feed, so it does not mark the builder failed; build() returns
						// null anyway because cancelled is set.
						if (!cancelled) {
							e.printStackTrace();
							failed = true;
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						failed = true;
					}
				}
			} finally {
				// Runs even when a runtime exception escapes, so isRunning cannot stay true after
				// the worker leaves.
				progress = DONE;
			}
			return this;
		}

		/** Returns null when a feed failed or the builder was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.language = language;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = detailActivityClassName;
			// The part of the id before the first '/', e.g. "tag/1" gives "tag"; an id without '/'
			// is kept whole.
			playlist.classNameSuffix = (id == null) ? "" : id.split("/")[0];
			// The new playlist gets its own list, so later builder additions do not reach it; the
			// AudioItem objects themselves are shared.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			// Set before the disconnect so the worker, seeing its read fail, treats the exception
			// as a cancel and not as a failure.
			cancelled = true;
			// Read once into a local because the worker clears the field in its finally.
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			// A cancelled builder is never pending, even if addTracks never ran.
			return !cancelled && (progress == PENDING);
		}

		public boolean isRunning() {
			return progress == RUNNING;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Published before the cancelled check: a cancel arriving after this line finds a
			// connection to disconnect, and one arriving before it is caught by the check.
			connection = conn;
			try {
				if (cancelled) {
					return;
				}
				// 15 s for connecting and for each read; a timeout surfaces as an IOException and
				// marks the builder failed.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// Any status other than 200 counts as an unreadable feed.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				}
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				parseFeed(parser);
			} finally {
				// Cleared before the disconnect so a later cancel does not touch a finished
				// connection.
				connection = null;
				conn.disconnect();
			}
		}

		/**
		 * RSS 2.0 with the iTunes tags: each item with an enclosure becomes an episode; the
		 * channel's title, author, description, image and link go onto the playlist.
		 */
		private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			// item is non-null only between an item's start and end tags; inImage is true only
			// inside an image element, whose url child is the channel image.
			AudioItem item = null;
			boolean inImage = false;
			for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled;
					event = parser.next()) {
				// Names in the iTunes namespace get an "itunes:" prefix whatever prefix the feed
				// declares, so the checks below can tell itunes:author from a plain author.
				String name = ITUNES.equals(parser.getNamespace()) ? "itunes:" + parser.getName() : parser.getName();
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(name)) {
						// An item without an enclosure is dropped. Kept episodes take the
						// builder's title as album (the channel's, once it has been read) and the
						// channel author when they name none.
						if (item.uri != null) {
							item.album = title;
							if (item.artist == null) {
								item.artist = author;
							}
							items.add(item);
						}
						item = null;
					} else if ("image".equals(name)) {
						inImage = false;
					}
				} else if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
					} else if ("enclosure".equals(name) && (item != null)) {
						item.uri = parser.getAttributeValue(null, "url");
					} else if ("image".equals(name)) {
						inImage = true;
					} else if (inImage) {
						if ("url".equals(name)) {
							imageUrl = parser.nextText().trim();
						}
					} else if ("itunes:image".equals(name)) {
						// A channel-level iTunes image is taken only when no image has been set
						// yet; item-level ones are ignored.
						if ((item == null) && (imageUrl == null)) {
							imageUrl = parser.getAttributeValue(null, "href");
						}
					} else if (item != null) {
						// Every other tag inside an item goes to readItemField, so item titles and
						// descriptions never reach the channel fields below.
						readItemField(parser, item, name);
					} else if ("title".equals(name)) {
						// nextText leaves the parser on the element's end tag, which the loop's
						// next() then steps past.
						title = parser.nextText().trim();
					} else if ("description".equals(name)) {
						description = parser.nextText().trim();
					} else if ("itunes:author".equals(name)) {
						author = parser.nextText().trim();
					} else if ("link".equals(name)) {
						link = parser.nextText().trim();
					}
				}
			}
		}

		private static void readItemField(XmlPullParser parser, AudioItem item, String name)
				throws IOException, XmlPullParserException {
			if ("title".equals(name)) {
				item.title = parser.nextText().trim();
			} else if ("description".equals(name)) {
				item.description = parser.nextText().trim();
			} else if ("pubDate".equals(name)) {
				item.pubDate = parser.nextText().trim();
			} else if ("itunes:duration".equals(name)) {
				item.duration = parseDuration(parser.nextText());
			} else if ("itunes:author".equals(name) || "author".equals(name)) {
				item.artist = parser.nextText().trim();
			}
		}

		/** Seconds from "s", "m:ss" or "h:mm:ss"; 0 when unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					// Each part multiplies the running total by 60, so "1:02:03" goes 1, 62, 3723.
					// An empty or non-numeric part, as in "" or "1:xx", gives 0.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Keeps a playlist in a JSON file in the app's private files, with the time it was written so
	 * the manager can judge its age. state is set to CANCELLED from the main thread while a read or
	 * write runs on the worker; both check it and stop.
	 */
	public static class PlaylistStore {
		public enum StoreState {
			PENDING,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile because the main thread writes CANCELLED while the worker reads it; begin and
		 * end never replace CANCELLED.
		 */
		public volatile StoreState state = StoreState.PENDING;
		/** When the file was written, in ms since the epoch. */
		public long timestamp;
		/**
		 * Set by the constructor for writing and replaced by read; null in a store made empty and
		 * not yet read.
		 */
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A file that is not a stored
		 * playlist leaves the store failed rather than throwing.
		 */
		public void read(Context context, String filename) throws IOException {
			// A store cancelled before it starts reads nothing and throws nothing.
			if (!begin(StoreState.LOADING)) {
				return;
			}
			StringBuilder text = new StringBuilder();
			try {
				Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try {
					char[] buffer = new char[4096];
					// read returns -1 at the end of the file, which ends the loop.
					for (int count = reader.read(buffer); count > 0; count = reader.read(buffer)) {
						if (isCancelled()) {
							// A cancel mid-read returns at once, leaving state CANCELLED and
							// playlist unchanged; the finally still closes the file.
							return;
						}
						text.append(buffer, 0, count);
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// Covers FileNotFoundException from openFileInput; state becomes FAILED before the
				// rethrow so observers see the failure.
				end(StoreState.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				// getLong, getString and getJSONArray throw JSONException when their key is
				// missing, which lands in the FAILED branch below.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				end(StoreState.DONE);
			} catch (JSONException e) {
				e.printStackTrace();
				end(StoreState.FAILED);
			}
		}

		/** Writes the playlist with the current time; a cancelled write throws and writes nothing. */
		public void write(Context context, String filename) throws IOException {
			// When begin refuses because of a cancel, control falls through to the
			// InterruptedIOException at the end.
			if (begin(StoreState.SAVING)) {
				long now = System.currentTimeMillis();
				byte[] bytes;
				try {
					// Serialised in memory first, so the file is opened only once the whole text
					// is ready.
					bytes = toJson(playlist, now).toString().getBytes("UTF-8");
				} catch (JSONException e) {
					end(StoreState.FAILED);
					throw new IOException(e);
				}
				// A cancel during serialisation stops before the file is opened, so the earlier
				// file stays as it was.
				if (!isCancelled()) {
					OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
					try {
						out.write(bytes);
					} finally {
						out.close();
					}
					// Updated only after the bytes are written, so it matches the value stored in
					// the file.
					timestamp = now;
					end(StoreState.DONE);
					return;
				}
			}
			throw new InterruptedIOException("Saving " + filename + " was cancelled");
		}

		/** The playlist read, or the one given to write. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StoreState.FAILED;
		}

		public boolean isPending() {
			return state == StoreState.PENDING;
		}

		public boolean isRunning() {
			return isLoading() || isSaving();
		}

		public boolean isLoading() {
			return state == StoreState.LOADING;
		}

		public boolean isSaving() {
			return state == StoreState.SAVING;
		}

		/** A cancel set before the work starts, or during it, is never overwritten. */
		private synchronized boolean begin(StoreState next) {
			if (isCancelled()) {
				return false;
			}
			state = next;
			return true;
		}

		private synchronized void end(StoreState next) {
			// Keeps CANCELLED when the work ends, so a caller that cancelled sees CANCELLED rather
			// than DONE or FAILED.
			if (!isCancelled()) {
				state = next;
			}
		}

		/**
		 * Enums are stored by name() and read back with valueOf. put leaves out a null field, and
		 * fromJson's optString with a null fallback turns the missing key back into null.
		 */
		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("author", playlist.author);
			json.put("description", playlist.description);
			json.put("imageUrl", playlist.imageUrl);
			json.put("link", playlist.link);
			json.put("language", playlist.language);
			json.put("folder", playlist.folder);
			json.put("activityClassName", playlist.activityClassName);
			json.put("classNameSuffix", playlist.classNameSuffix);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playbackOrder", playlist.playbackOrder.name());
			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("type", item.type.name());
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("pubDate", item.pubDate);
				entry.put("duration", item.duration);
				array.put(entry);
			}
			json.put("items", array);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.author = json.optString("author", null);
			playlist.description = json.optString("description", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.link = json.optString("link", null);
			playlist.language = json.optString("language", null);
			playlist.folder = json.optString("folder", null);
			playlist.activityClassName = json.optString("activityClassName", null);
			playlist.classNameSuffix = json.optString("classNameSuffix", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
						entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.pubDate = entry.optString("pubDate", null);
				// optInt gives 0 for a missing duration, the same value parseDuration uses for
				// unknown.
				item.duration = entry.optInt("duration");
				playlist.items.add(item);
			}
			return playlist;
		}
	}
}
