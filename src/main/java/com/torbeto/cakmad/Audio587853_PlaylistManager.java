/*
 * Loads, expands and saves a playlist on a background worker thread. Progress is kept as a status
 * that is also written to private SharedPreferences, and results go out as local broadcasts.
 * onHandleIntent dispatches on the intent action: LOAD reads a playlist file through loadPlaylist
 * and hands it to AudioService, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The loaded or expanded
 * playlist is held in a static field that other components reach through static accessors. CANCEL
 * is handled in onStartCommand, which runs on the main thread, so it can reach work already
 * running on the worker.
 */
package com.torbeto.cakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587853_PlaylistManager extends IntentService
{
	// ############################ Constants ################################

    // Default max age of playlist files before they are no longer used.
	private static final long				PLAYLIST_FILE_MAX_AGE_MILLISECS	= 24 * 60 * 60 * 1000;	// 24 hrs

	/**
	 * Preferences file holding the single "STATUS" key, so the static getStatus can report
	 * progress to other components without a service instance.
	 */
	private static final String				PREFERENCES_NAME				= "com.torbeto.cakmad.Audio587853.PlaylistManager";

	// ############################ Broadcasts ################################

	private static final String BROADCAST_PLAYLIST_LOADED				= "com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED				= "com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED				= "com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent when a load yields no playlist; EXTRA_STATUS carries the reason.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED			= "com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries EXTRA_STATUS and, when known, the file name or playlist id.
     */
    private static final String BROADCAST_ERROR							= "com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_PREFIX  							= "com.torbeto.cakmad.Audio587853.PlaylistManager.";

    private static final String ACTION_LOAD 							= ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND 							= ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE   							= ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL   						= ACTION_PREFIX + "action.CANCEL";

    // ############################ Extras ####################################

	private static final String EXTRA_PREFIX							= "com.torbeto.cakmad.PlaylistManager.";

    private static final String EXTRA_STATUS							= EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILENAME							= EXTRA_PREFIX + "extra.FILENAME";

    /**
     * When this extra is absent, loads use the 24-hour default; a value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS					= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Read only when the file name extra is not "". A missing name is null, so the flag is still
     * read, and savePlaylist then sets ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The four resource-id extras default to 0 when absent, so an EXPAND intent must carry every
	 * one of them.
	 */
	private static final String EXTRA_FILES_RES_ID 						= EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID 					= EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID	 			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID	 			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// ############################ Private Members  ############################

	private static Playlist					currentPlaylist;	// the playlist that is loaded / expanded / saved.

	/**
	 * Written on the worker thread and set to CANCELLED from the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistFile	loader;

	/**
	 * Kept in step with the stored preference by setStatus, and read by broadcastError and
	 * onDestroy.
	 */
	private volatile PlaylistStatus			status							= PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD or EXPAND intents on the same
	 * instance also end as cancelled.
	 */
	private volatile boolean				cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager			broadcaster;

	// ######################## Private Methods  ##################################

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		// Returns null whenever nothing usable was loaded. A cancelled loader leaves the status at
		// the caller's LOADING. A stale, missing or unreadable file sets STALE, NOT_FOUND or
		// ERROR_LOADING.
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader == null)
			return playlist;

		try
		{
			// The time is taken before reading, so the time spent loading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();

			loader.load(this, fileName);

			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);

			// A cancelled load returns null and leaves the status unchanged. A failed load has
			// just been marked ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			long playlistFileAgeMilliSecs = now - loader.timestamp;

			// Example with a limit of 86,400,000 ms: a file stamped 90,000,000 ms before now is
			// STALE. A timestamp in the future gives a negative age and is also treated as stale.
			if (maxAgeMillisecs > 0 && (playlistFileAgeMilliSecs < 0 || playlistFileAgeMilliSecs > maxAgeMillisecs))
			{
				// Too old - don't try to use it.
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				// Create the playlist and hand it to the audio service.

				playlist = loader.toPlaylist(this);

				// FRESH is stored before AudioService receives the playlist, so status queries
				// made from that callback already see the load as done.
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
    }

	// ############################ Public Methods  ###########################

	public Audio587853_PlaylistManager()
	{
		super("Audio587853_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, so a file loaded through this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio587853_PlaylistManager.class);

		playlistIntent.putExtra(EXTRA_FILENAME, fileName);

		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return playlistIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Only setStatus writes this key, always with
	 * an enum name(), so valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Supplies the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared loader field. onDestroy does not cancel it while the status is
		// SAVING, so a save in progress is not cut short.
		loader = new Playlist.PlaylistFile(playlist);

		if (loader == null)
			return;

		try
		{
			loader.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the field and the preference together, so the worker and outside callers see the same
	 * status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failure status first.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio587853_PlaylistManager.getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio587853_PlaylistManager.getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ####################### Extend IntentService ###########################

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish. A running expander is cancelled whatever the status
		// is.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before validation, so a missing file name goes LOADING, then
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FILE_MAX_AGE_MILLISECS);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
			    }

				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Checked after the load returns. The global flag, a cancelled loader, or an
				// expander still marked cancelled from an earlier expand each end the load as
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(fileName, null);

					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The current playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist get the new one.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, fileName);

						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Not loaded - broadcast that with the current status.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);

					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the currently loaded playlist from the resource arrays given
				// in the intent, and save the result if that is part of the action.

				Playlist sourcePlaylist = Audio587853_PlaylistManager.getCurrentPlaylist();

				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured before expanding, for the error broadcasts that follow.
				final String id = sourcePlaylist.id;

				Playlist expandedPlaylist = null;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				boolean shouldSave = false;

				if (!"".equals(fileName))
				{
					shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// A cancel that arrived before expansion started stops here, before any resources
				// are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, sourcePlaylist.id);

					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = this.getResources();

					if (resources != null)
					{
						// The expander copies the source playlist's settings so the built playlist
						// keeps them.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						if (expander != null)
						{
							expander.playlistId = sourcePlaylist.playlistId;

							expander.isMale = sourcePlaylist.isMale;

							expander.includeExplicitContent = sourcePlaylist.includeExplicitContent;

							expander.dateOrder = sourcePlaylist.dateOrder;

							expander.displayedTrackNumber = sourcePlaylist.displayedTrackNumber;

							String[] uris = resources.getStringArray(filesResId);

							String titles[] = resources.getStringArray(titlesResId);

							String descriptions[] = resources.getStringArray(descriptionsResId);

							String trackTypes[] = resources.getStringArray(trackTypesResId);

							expandedPlaylist = expander.expand(uris, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel from onStartCommand during expand() wins over any result, so nothing is
				// published or saved.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, id);

					return;
				}
				else if (expandedPlaylist != null)
				{
					// Order is EXPANDED, then AudioService, then the current playlist is replaced
					// and broadcast, then an optional save, which moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent broadcast = new Intent();

						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcaster.sendBroadcast(broadcast);
					}
					
					if (shouldSave)
						savePlaylist(expandedPlaylist, fileName);
				}
				else
				{
					// Reached when resources were unavailable or the build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing else required as it's handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL affects the intent in
	 * progress. stopSelf leads to onDestroy. The CANCEL intent is still queued and is ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent!= null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Force loading or expanding into the cancelled state so nothing more is done.

			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
