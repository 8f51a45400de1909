package com.torbeto.cakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio587857_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME =
			"com.torbeto.cakmad.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.torbeto.cakmad.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_TITLES_RES_ID =
			"com.torbeto.cakmad.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.torbeto.cakmad.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.torbeto.cakmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.torbeto.cakmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
			"com.torbeto.cakmad.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.torbeto.cakmad.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.torbeto.cakmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared prefs file holding the persisted status
	private static final String PREFS_NAME =
			"com.torbeto.cakmad.Audio587857.PlaylistManager";
	// Shared prefs key for current status
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_EXPAND =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.action.SAVE";

	// Send broadcasts on playlist status updates
	private static final String ACTION_PLAYLIST_LOADED =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.torbeto.cakmad.Audio587857.PlaylistManager.broadcast.ERROR";

	/**
	 * Keep a reference to the current playlist. It may be fetched by the application using
	 * {@link #getCurrentPlaylist()}.
	 */
	private static Playlist currentPlaylist = null;

	// --- Loader instance variables ---
	// Reference to the currently running file loader
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Reference to the currently running expander
	private volatile Playlist.PlaylistExpander expander;

	// handle to local broadcasts
	private LocalBroadcastManager broadcastManager;

	// set once a cancel request has been received
	private volatile boolean cancelled;

	public Audio587857_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio587857_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file, whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio587857_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Leaving this extra out
		// instead gives the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load a persisted playlist using a new file loader
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus persistedPlaylistStatus = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, file);
				// A cancelled load sets no status here. The status stays LOADING, the method
				// returns null, and onHandleIntent decides between the cancelled and not-loaded
				// outcomes.
				if (! (loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Age is measured from just before the file load began. With the one-day
					// default (86,400,000 ms), a file saved 25 hours earlier has an age of
					// 90,000,000 ms and is STALE. A negative age, from a save time later than now,
					// is also STALE. A max age of 0 or less skips the check entirely.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// playlist saved too long ago
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// notify AudioService of the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					persistedPlaylistStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException nf) {
				persistedPlaylistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException io) {
				io.printStackTrace();
				persistedPlaylistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// If loading failed, persist the failure status
			if (persistedPlaylistStatus != null) {
				setStatus(persistedPlaylistStatus);
			}
		}
		// Null for a stale, missing, unreadable, cancelled or failed file. A playlist is returned
		// only when it was read within the age limit.
		return playlist;
	}

	/**
	 * Provide access to persisted status without creating an instance of
	 * Audio587857_PlaylistManager.
	 * @return if no status available (manager never ran)
	 * PlaylistStatus.UNKNOWN is returned
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the manager has never stored a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains(KEY_STATUS)) {
			String s = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must name a PlaylistStatus constant, because valueOf throws for
			// any other value.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.torbeto.cakmad.Audio587857.PlaylistManager.";
	}

	/**
	 * Replaces the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An
		// IOException from save ends there too.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status and persists it in shared preferences.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus called from elsewhere sees the new status as
		// soon as this returns.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Persist one key-value pair to shared preferences.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	// convenience method
	private void broadcastError(String file, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast reports whatever status is set at this moment, so callers must call
		// setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != file) {
			broadcast.putExtra(EXTRA_FILENAME, file);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns reference to the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// helper functions for other code to query Playlist Manager

	/**
	 * @return Convenience function to ease queries for current playlist
	 * expansion status
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio587857_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio587857_PlaylistManager.readStatus(context);
		// EXPANDING counts as busy for both loading and saving queries, because an expansion may
		// end with a save.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio587857_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	* Make sure that a load or expansion still in progress is cancelled.
    */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING // a running save is left alone
				&& null != loader && (loader.isPending() || loader.isRunning())) {
			// The state is written directly, as in onStartCommand, so the loader sees itself as
			// cancelled.
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default to 1 day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Bail if cancelled - or flagged - while expanding or fetching file
					if (cancelled || (null != loader && loader.isCancelled()) ||
							(null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a load that succeeded and
							// was not cancelled.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand
				Playlist current = currentPlaylist;
				if (null == current) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				// A missing extra yields resource id 0. getStringArray then throws
				// Resources.NotFoundException, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING, after the expansion itself has already succeeded.
				boolean saveAfterExpanding = 	!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// Bail if cancelled before we got here
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources resources = getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (null != expander) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							// carry the playlist's properties over to the expander
							expander.playlistId = current.playlistId;
							expander.author = current.author;
							expander.artworkUrl = current.artworkUrl;
							expander.description = current.description;
							expander.category = current.category;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Bail if cancelled while expanding
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid; otherwise this
				// status is replaced by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/*
	 * Cancel requests are handled here rather than queued, so that they can
	 * interrupt the task currently running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued. That lets a
				// cancel reach work already running in onHandleIntent instead of waiting behind
				// it.
				cancelled = true;
				// propagate cancellation
				if (null != loader) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any loader or expander still
				// active.
				stopSelf();
			}
		}
		// The cancel intent is still handed on and queued. In onHandleIntent it matches no action
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
