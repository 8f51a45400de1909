/*
 * Playlist holds its items and a current index that starts at -1. Under SHUFFLE it also holds a
 * lazily made permutation. playPrevious and advance move through play positions and map them to
 * list indexes via trackAt and playPosition. PlaylistExpander gathers tracks, either straight from
 * resources or by expand on a worker thread, and build copies them with the carried settings into
 * a new Playlist. A cancel from another thread stops the expansion and makes build return null.
 * PlaylistFile saves and loads a playlist as JSON. Both helpers keep a LoadState in which
 * CANCELLED is final.
 */
package com.torbeto.cakmad;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat rules.
 * PlaylistExpander builds one from the screen's four track arrays, fetching podcast feeds into
 * their episodes; PlaylistFile keeps one in a private JSON file.
 */
public class Playlist {

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum AdvanceReason {MANUAL, COMPLETED}

	public enum ExpandMode {AUTOMATIC, MANUAL}

	/** Track type words of the R.array.*_track_types arrays. */
	static final String TYPE_ASSET = "asset";
	static final String TYPE_LIVE = "live";
	static final String TYPE_PODCAST = "podcast";

	/** Asset tracks live in assets/audio/. */
	static final String FOLDER = "audio";

	/**
	 * One Random is shared by the shuffles of all playlists.
	 */
	private static final Random random = new Random();

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playbackState = AudioService.State.Stopped;
	public String folder = FOLDER;
	/** Class name of the screen that owns the playlist. */
	public String playlistId;
	/** Storage key, the playlist's identity across reloads. */
	public String id;
	public String name;
	// Settings the three playlist managers carry from the playlist they expand to the new one.
	public int currentTrack;
	public boolean repeat;
	public int position;
	public boolean shuffle;
	public boolean isMale;
	public boolean includeExplicitContent;
	public boolean dateOrder;
	public int displayedTrackNumber;
	public String author;
	public String artworkUrl;
	public String description;
	public String category;

	/**
	 * Kept as given, not copied. build hands in a fresh list, so tracks an expander adds later do
	 * not show up here.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no track is chosen. advance and playPrevious treat any invalid index as a start at
	 * play position 0.
	 */
	private int currentIndex = -1;
	/** Play order under SHUFFLE (order[n] = item index); made on the first shuffle. */
	private int[] order;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * True when any track of the screen is a podcast feed, which the playlist manager must fetch.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// Returns at the first podcast entry; an empty types array gives false.
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (TYPE_PODCAST.equals(type))
				return true;
		}
		return false;
	}

	/** isEquivalent keeps no state between calls, so there is nothing to reset. */
	public static void resetState() {
	}

	public int size() {
		return items.size();
	}

	public boolean isSamePlaylist(Playlist other) {
		// Compares the storage ids alone, so two playlists that both have a null id count as the
		// same playlist.
		return other != null && Objects.equals(id, other.id);
	}

	public boolean isIdenticalTo(Playlist other) {
		// Reference identity: a separate playlist with the same tracks is not identical.
		return other == this;
	}

	/** Same playlist with the same tracks in the same order. */
	public boolean isEquivalent(Object o) {
		if (!(o instanceof Playlist))
			return false;
		Playlist other = (Playlist) o;
		// Track ids are the items' uris, compared with Objects.equals, so two null uris at the
		// same index match.
		if (!isSamePlaylist(other) || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			if (!Objects.equals(getTrackId(i), other.getTrackId(i)))
				return false;
		}
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		int n = items.size();
		order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		// Fisher–Yates shuffle: working from the end, each position i takes a random element from
		// 0..i, which makes every permutation equally likely.
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		// Swaps the current track to play position 0. For example, order [2,0,1] with current 0
		// becomes [0,2,1]. With currentIndex -1 nothing matches, and the order stays as shuffled.
		for (int i = 0; i < n; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getItem(int index) {
		// An out-of-range index gives null instead of throwing, so getCurrentItem is null while
		// currentIndex is -1.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getTrackId(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		// Matches with AudioItem's equals; -1 when the item is absent.
		return items.indexOf(item);
	}

	public int indexOfId(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items without a uri are skipped, so a null argument never matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isSelectable(int index) {
		AudioItem item = getItem(index);
		// Only an item with a non-empty uri can be selected.
		return item != null && item.uri != null && !item.uri.isEmpty();
	}

	/** Moves back one track in play order; the first track stays unless all tracks repeat. */
	public void playPrevious() {
		int n = items.size();
		if (n == 0)
			return;
		// With no valid current track, the track at play position 0 is chosen; under SHUFFLE that
		// is order[0].
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return;
		}
		// Steps back in play order, not in list order. For example, with order [2,0,1] and current
		// index 0, the position is 1, so the previous track is at position 0, which is index 2.
		int previous = playPosition(currentIndex) - 1;
		if (previous < 0) {
			// At position 0 the index stays put, except under ALL_TRACKS, which wraps to the last
			// position.
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return;
			previous = n - 1;
		}
		currentIndex = trackAt(previous);
	}

	/**
	 * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
	 * last track the list starts again under ALL_TRACKS. Returns false when nothing more is to be
	 * played, leaving the index as it was.
	 */
	public boolean advance(AdvanceReason reason) {
		int n = items.size();
		if (n == 0)
			return false;
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return true;
		}
		// ONE_TRACK repeats only when a track completes; a MANUAL skip still moves on.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)
			return true;
		// For example, SEQUENTIAL with 3 tracks at index 2: next is 3, which is not below 3. That
		// returns false under OFF, or under ONE_TRACK on a manual skip, and wraps to 0 under
		// ALL_TRACKS.
		int next = playPosition(currentIndex) + 1;
		if (next >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		currentIndex = trackAt(next);
		return true;
	}

	/** The play order under SHUFFLE, null when tracks play in list order. */
	private int[] playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return null;
		// A new order is made when there is none or when the list size no longer matches it.
		if (order == null || order.length != items.size())
			shuffle();
		return order;
	}

	private int trackAt(int playPosition) {
		int[] o = playOrder();
		// playPosition must lie in 0..size-1.
		return o == null ? playPosition : o[playPosition];
	}

	private int playPosition(int index) {
		int[] o = playOrder();
		if (o == null)
			return index;
		for (int i = 0; i < o.length; i++) {
			if (o[i] == index)
				return i;
		}
		// Every valid index appears once in the permutation, so -1 comes only for an index outside
		// the list.
		return -1;
	}

	static AudioItem newTrack(String file, String title, String description, String type) {
		// Any type other than asset or live, podcast included, becomes a URL source.
		AudioItem.Source source = AudioItem.Source.URL;
		if (TYPE_ASSET.equals(type))
			source = AudioItem.Source.ASSET;
		else if (TYPE_LIVE.equals(type))
			source = AudioItem.Source.LIVE;
		return new AudioItem(file, title, description, source);
	}

	/**
	 * Builds a playlist from a screen's track arrays. Tracks of type podcast are feed URLs (or
	 * assets in the audio folder) whose RSS items with an enclosure become url tracks; the
	 * feed's channel fills author, artworkUrl, description and category.
	 */
	public static class PlaylistExpander {
		/** For feeds bundled as assets; set by the Context constructor every screen uses. */
		private static Context appContext;

		public String storageKey;
		public String name;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String playlistId;
		public int currentTrack;
		public boolean repeat;
		public int position;
		public boolean shuffle;
		public boolean isMale;
		public boolean includeExplicitContent;
		public boolean dateOrder;
		public int displayedTrackNumber;
		public String author;
		public String artworkUrl;
		public String description;
		public String category;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;
		/** The feed request under way, so cancel can cut it off. */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			// Stored in a static field, so all expanders share it and the last one constructed
			// wins. The (id, name) constructor leaves it unchanged.
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String name) {
			storageKey = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays as they are, without fetching anything. */
		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			String[] fileArray = resources.getStringArray(files);
			String[] titleArray = resources.getStringArray(titles);
			String[] descriptionArray = resources.getStringArray(descriptions);
			String[] typeArray = resources.getStringArray(types);
			// Walks the arrays by the files array's length, so the other three must be at least as
			// long.
			for (int i = 0; i < fileArray.length; i++)
				items.add(newTrack(fileArray[i], titleArray[i], descriptionArray[i], typeArray[i]));
			return this;
		}

		/** Adds the tracks, fetching each podcast feed. Blocks; runs on a worker thread. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Returns at once if cancelled before starting. Otherwise the state becomes RUNNING,
			// even on a second call.
			if (!moveTo(PlaylistFile.LoadState.RUNNING))
				return this;
			try {
				// Cancellation is checked between tracks, and tracks already added stay in items.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					if (TYPE_PODCAST.equals(types[i]))
						readFeed(files[i]);
					else
						items.add(newTrack(files[i], titles[i], descriptions[i], types[i]));
				}
				// After a cancel during the loop this move is refused, so the state stays
				// CANCELLED and build returns null.
				moveTo(PlaylistFile.LoadState.DONE);
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// One failing feed stops the remaining tracks and marks the whole expansion
				// FAILED, so build returns null.
				moveTo(PlaylistFile.LoadState.FAILED);
			}
			return this;
		}

		/** Null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state == PlaylistFile.LoadState.FAILED || state == PlaylistFile.LoadState.CANCELLED)
				return null;
			// Builds from a copy of items, so later additions to the expander do not reach the
			// playlist.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = storageKey;
			playlist.name = name;
			playlist.playlistId = playlistId;
			// Null modes keep the Playlist defaults, SEQUENTIAL and OFF.
			if (shuffleMode != null)
				playlist.shuffleMode = shuffleMode;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;
			playlist.currentTrack = currentTrack;
			playlist.repeat = repeat;
			playlist.position = position;
			playlist.shuffle = shuffle;
			playlist.isMale = isMale;
			playlist.includeExplicitContent = includeExplicitContent;
			playlist.dateOrder = dateOrder;
			playlist.displayedTrackNumber = displayedTrackNumber;
			playlist.author = author;
			playlist.artworkUrl = artworkUrl;
			playlist.description = description;
			playlist.category = category;
			return playlist;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoadState.CANCELLED;
		}

		/** Called from another thread than expand; a feed being read is disconnected. */
		public void cancel() {
			// Sets the state before disconnecting, so when the cut read throws, readFeed already
			// sees CANCELLED and swallows the IOException.
			moveTo(PlaylistFile.LoadState.CANCELLED);
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		/** A cancelled expander stays cancelled. */
		private synchronized boolean moveTo(PlaylistFile.LoadState next) {
			// Synchronized so a concurrent move cannot slip in between the check and the write and
			// overwrite a cancel.
			if (state == PlaylistFile.LoadState.CANCELLED)
				return false;
			state = next;
			return true;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// Published before the read so that cancel can disconnect it.
				connection = c;
				try {
					// A cancel that came between openConnection and this check skips the read
					// entirely.
					if (!isCancelled())
						parseFeed(c.getInputStream());
				} catch (IOException e) {
					// A cancel disconnects the request, which ends the read with an IOException.
					if (!isCancelled())
						throw e;
				} finally {
					connection = null;
					c.disconnect();
				}
			} else {
				// No connection is published for asset feeds; a cancel is noticed only by
				// parseFeed's per-event check.
				try (InputStream in = appContext.getAssets().open(FOLDER + "/" + url)) {
					parseFeed(in);
				}
			}
		}

		/** Reads an RSS 2.0 feed: each item with an enclosure becomes a url track. */
		void parseFeed(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser detect the encoding from the stream itself.
			parser.setInput(in, null);
			// The stack of open tags, whose top below the current tag is its parent. That tells a
			// title under item apart from a title under channel.
			Deque<String> path = new ArrayDeque<>();
			StringBuilder text = new StringBuilder();
			List<AudioItem> episodes = new ArrayList<>();
			AudioItem episode = null;
			String feedTitle = null;
			String feedAuthor = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// A cancel mid-feed returns before any of this feed's episodes are added, since
				// they are only added at the end.
				if (isCancelled())
					return;
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					String parent = path.peek();
					path.push(tag);
					// Text is cleared at every start and end tag, so an element's value is only
					// the text after its last child tag.
					text.setLength(0);
					// An enclosure is read only inside an open item, and one without a url
					// attribute leaves uri null. An image tag directly under channel with an href
					// attribute sets the artwork at once. A later image/url pair overrides it,
					// because that is applied at the url end tag.
					if ("item".equals(tag))
						episode = new AudioItem(null, null, null, AudioItem.Source.URL);
					else if (episode != null && "enclosure".equals(tag))
						episode.uri = parser.getAttributeValue(null, "url");
					else if ("channel".equals(parent) && "image".equals(tag) && parser.getAttributeValue(null, "href") != null)
						artworkUrl = parser.getAttributeValue(null, "href");
				} else if (event == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					String tag = path.pop();
					String parent = path.peek();
					String value = text.toString().trim();
					text.setLength(0);
					if ("item".equals(tag)) {
						// Items without an enclosure url are dropped.
						if (episode.uri != null)
							episodes.add(episode);
						episode = null;
					} else if ("item".equals(parent)) {
						// Only direct children of item are read; deeper nested elements are
						// ignored.
						if ("title".equals(tag))
							episode.title = value;
						else if ("description".equals(tag))
							episode.description = value;
					} else if ("channel".equals(parent)) {
						// The channel's description replaces the expander's description. An empty
						// category is ignored, so an earlier non-empty one stays.
						if ("title".equals(tag))
							feedTitle = value;
						else if ("description".equals(tag))
							description = value;
						else if ("author".equals(tag))
							feedAuthor = value;
						else if ("category".equals(tag) && value.length() > 0)
							category = value;
					} else if ("image".equals(parent) && "url".equals(tag)) {
						// Only a url directly under an image tag counts, wherever that image sits.
						artworkUrl = value;
					}
				}
			}
			// The expander's author changes only when the channel had one. Episodes get feedAuthor
			// either way, null included.
			if (feedAuthor != null)
				author = feedAuthor;
			for (AudioItem e : episodes) {
				e.artist = feedAuthor;
				e.album = feedTitle;
				// Appended to the shared items after the tracks added before this feed, so array
				// order is kept.
				items.add(e);
			}
		}
	}

	/** A playlist in a private JSON file, with the time it was saved. */
	public static class PlaylistFile {
		public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** FileNotFoundException when there is no such file; a file that is not playlist JSON fails quietly. */
		public void load(Context context, String fileName) throws IOException {
			// load and save share this state. After a cancel, both return without touching the
			// file.
			if (!moveTo(LoadState.RUNNING))
				return;
			String json;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				json = new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				moveTo(LoadState.FAILED);
				throw e;
			}
			// A cancel during the read stops before parsing. The state stays CANCELLED and
			// playlist stays as it was.
			if (isCancelled())
				return;
			try {
				JSONObject o = new JSONObject(json);
				// timestamp is required; a file without it fails the JSON step and ends in FAILED.
				timestamp = o.getLong("timestamp");
				playlist = fromJson(o);
				moveTo(LoadState.DONE);
			} catch (JSONException e) {
				e.printStackTrace();
				// Bad JSON ends in FAILED rather than an exception, so callers must check
				// hasFailed.
				moveTo(LoadState.FAILED);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			if (!moveTo(LoadState.RUNNING))
				return;
			try {
				// The field and the saved JSON get the same time.
				timestamp = System.currentTimeMillis();
				// playlist must not be null. The no-argument constructor leaves it null until a
				// load succeeds.
				byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces any existing file of that name.
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				moveTo(LoadState.DONE);
			} catch (JSONException e) {
				moveTo(LoadState.FAILED);
				// JSON errors are wrapped, so callers only need to handle IOException.
				throw new IOException(e);
			} catch (IOException e) {
				moveTo(LoadState.FAILED);
				throw e;
			}
		}

		/** The playlist read by load. */
		public Playlist toPlaylist(Context context) {
			// Returns the playlist given to the constructor, or the one a successful load read.
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		private synchronized boolean moveTo(LoadState next) {
			// The same rule as the expander's moveTo: once CANCELLED, no other state is accepted.
			if (state == LoadState.CANCELLED)
				return false;
			state = next;
			return true;
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("timestamp", timestamp);
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("playlistId", p.playlistId);
			o.put("folder", p.folder);
			o.put("shuffleMode", p.shuffleMode.name());
			o.put("repeatMode", p.repeatMode.name());
			// The shuffle order is not saved; after a load, SHUFFLE makes a fresh order on first
			// use.
			o.put("currentIndex", p.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject t = new JSONObject();
				t.put("uri", item.uri);
				t.put("title", item.title);
				t.put("description", item.description);
				t.put("artist", item.artist);
				t.put("album", item.album);
				t.put("year", item.year);
				// Stored by enum name and read back with valueOf, so the names must match Source's
				// constants.
				t.put("source", item.source.name());
				tracks.put(t);
			}
			o.put("items", tracks);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray tracks = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
						AudioItem.Source.valueOf(t.getString("source")));
				item.artist = string(t, "artist");
				item.album = string(t, "album");
				item.year = string(t, "year");
				items.add(item);
			}
			Playlist p = new Playlist(items);
			p.id = string(o, "id");
			p.name = string(o, "name");
			p.playlistId = string(o, "playlistId");
			p.folder = string(o, "folder");
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			// Restored exactly as saved, -1 included.
			p.currentIndex = o.getInt("currentIndex");
			return p;
		}

		/** null for a missing key (JSONObject.put drops null values). */
		private static String string(JSONObject o, String key) throws JSONException {
			// A missing key and an explicit JSON null both read as null.
			return o.isNull(key) ? null : o.getString(key);
		}
	}
}
