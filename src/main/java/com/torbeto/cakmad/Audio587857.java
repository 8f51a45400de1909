/*
 * Runs the Audio587857 playlist screen. onCreate asks Audio587857_PlaylistManager to LOAD the
 * saved list. The manager's broadcast either brings the list, shown through refreshList, or
 * reports NOT_LOADED, which starts expandPlaylist and a later EXPANDED broadcast. Taps go to
 * AudioService, bound between onStart and onStop, and onStop hands the current list back for SAVE.
 * Track info runs through managed dialogs: showDialog(3) prepares the loading dialog, its
 * preparation calls startLookup, and the nested callbacks fill the trackInfo fields and open
 * dialog 2.
 */
package com.torbeto.cakmad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third audio screen. It shows the Audio587857 playlist, loaded or expanded from its track
 * arrays through {@link Audio587857_PlaylistManager}, plays a tapped row through
 * {@link AudioService}, and shows a row's track info (the tags of an asset or URL track, the
 * status page of a live stream). The lookups report back through the nested listeners below.
 */
public class Audio587857 extends AndromoActivity implements AudioListAdapter.OnTrackClickListener,
	AudioListAdapter.OnTrackContextMenuListener {
	/**
	 * One file name serves LOAD, SAVE and EXPAND, so the manager reads and writes the same saved
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio587857_playlist.json";
	/**
	 * Prefix of the manager's actions and broadcasts; MANAGER_EXTRA prefixes its extra keys.
	 */
	private static final String MANAGER_PREFIX = "com.torbeto.cakmad.Audio587857.PlaylistManager.";
	private static final String MANAGER_EXTRA = "com.torbeto.cakmad.PlaylistManager.extra.";

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there and can
	 * work with dialogs.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	/**
	 * Set from bindService's return in onStart and from the connection callbacks; onStop unbinds
	 * only while it is true.
	 */
	private boolean serviceBound = false;
	private Playlist playlist;
	protected RecyclerView recyclerView;

	/**
	 * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState; null
	 * until the info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset applied to the info dialog. Like the fields below it is package-private, and
	 * the nested callbacks reset it.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose lookup is running or about to start; saved so that a recreated screen
	 * restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so that cancelling the loading dialog or destroying the screen can
	 * stop it.
	 */
	MetadataTask<?> pendingTask;
	/** The URL of the last live stream whose status lookup failed; it is not looked up again. */
	volatile String lastFailedUrl;
	/**
	 * Texts shown by dialog 2; a null or empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** True while the info dialog (2) is showing. */
	boolean showingTrackInfo;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a LocalBinder; its serviceReference yields the service instance
			// that playTrack uses.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate calls setContentView(), so the recycler view below already exists when it
		// is looked up.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio587857_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The info dialog's texts are restored with the managed dialogs; a pending item restarts
		// its lookup when the loading dialog is prepared again.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Zero when the key is absent, which happens when the info dialog was not showing at
			// save time.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// While the manager is busy its broadcast will bring the playlist. A saved list older
		// than a day is expanded again, unless track info is being restored.
		if (!Audio587857_PlaylistManager.isLoadingOrExpanding(this)) {
			Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio587857_PlaylistManager.class);
			intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while track info is being restored the
			// value sent is 0.
			intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", restoringTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
			startService(intent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!serviceBound) {
			// BIND_AUTO_CREATE creates the service if needed; audioService is set later, in
			// onServiceConnected.
			serviceBound = bindService(new Intent("com.torbeto.cakmad.audio.action.START", null, this, AudioService.class),
			                           serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (playlistReceiver == null) {
			// The filter covers all three manager broadcasts. The receiver is registered only
			// between onStart and onStop, so broadcasts sent while the screen is stopped do not
			// reach it.
			IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
			filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The manager takes the playlist from its static slot, so it is set before SAVE is sent.
		if (!Audio587857_PlaylistManager.isSavingOrExpanding(this)) {
			Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio587857_PlaylistManager.class);
			intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
			Audio587857_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		// A lookup still running would report to a gone screen; a recreated one starts it again.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a lookup is pending; otherwise the key is missing and onCreate reads
		// null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Read from the live view only while the dialog is up, so the saved offset matches
			// what the user last saw.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onTrackClick(int index) {
		// A negative index, such as -1, is ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	/**
	 * Hands this playlist to the service and asks it to play the track at index. Nothing is sent
	 * before the service is bound or when the adapter has no item there.
	 */
	private void playTrack(int index) {
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null && adapter.getItem(index) != null && audioService != null) {
			// The tapped index goes both into the playlist's current index and into the intent
			// extra. startIndex is reset to 0 and auto start turned off before the play request.
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// The action and the target class both come from the bound service itself.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX", index);
			startService(intent);
		}
	}

	/**
	 * Group 6 is "Track info", the item id the track index; onContextItemSelected decodes them.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// For row 4 the item id is 4, which onContextItemSelected later passes to
			// playlist.getItem.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getGroupId() != 6) {
			return super.onContextItemSelected(menuItem);
		}
		// A group-6 item whose index no longer has an item is still consumed, returning true.
		AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		if (item != null) {
			// Preparing the loading dialog starts the lookup of pendingItem.
			pendingItem = item;
			// Managed dialogs are shown again after recreation, and each showing reruns the lookup
			// through onPrepareDialog.
			showDialog(3);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Inflated without a parent because the AlertDialog hosts it; the view is kept for
				// every later preparation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so onSaveInstanceState stops
							// saving the scroll offset.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the loading dialog stops the lookup.
						if (pendingTask != null) {
							// Task, item and managed dialog are all dropped, so the next
							// showDialog(3) builds a fresh loading dialog for a new item.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showing, so dialog 2 always reflects the latest lookup; it needs both the
		// flag and the inflated view.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title falls back to the track_has_no_title string.
			titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
				? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
			            trackInfoDescription);
			// Posted so the restored offset applies once the text has been laid out.
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					// Zero after a fresh lookup; after a recreation, the offset that was saved.
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			// Every time the loading dialog is shown, a restored one included, the lookup for
			// pendingItem starts.
			startLookup(pendingItem);
		}
	}

	/** Shows a section (heading, divider line, text) only for a non-empty value. */
	private void showSection(int headingId, int lineId, int textId, String value) {
		// Null and empty values both give GONE, so the heading and divider line vanish together
		// with the text.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * Starts the track info lookup for item: the status page of a live stream (one whose lookup
	 * failed is not tried again), the tags of an asset in the playlist folder, or the tags of a URL
	 * track.
	 */
	private void startLookup(final AudioItem item) {
		// For a null item the loading dialog is removed through a posted runnable, which runs
		// after the current preparation returns.
		if (item == null) {
			// Nothing is pending, for example when the lookup ended just before a recreation.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
				}
			});
		} else if (item.source.isLive()) {
			// A null lastFailedUrl never matches, so the first lookup for any stream goes ahead.
			if (!item.uri.equals(lastFailedUrl)) {
				Callbacks callbacks = new Callbacks(new StreamStatusListener(this, item));
				pendingTask = callbacks;
				// pendingTask is set before execute, so cancelling the dialog can reach the task
				// from the start.
				callbacks.execute(item.uri);
			} else {
				// A URL that failed before skips the network and goes straight to the error toast.
				showStreamInfo(item, Result.empty());
			}
		} else if (item.isAsset()) {
			AssetMetadataTask assetTask = new AssetMetadataTask(new TrackTagsCallback(this, item));
			pendingTask = assetTask;
			// pendingTask already holds the unstarted assetTask if openFd fails; the posted
			// ShowTrackInfoWithoutTags clears it.
			try {
				// After a rotation the lookup restarts before the playlist is loaded again.
				String folder = playlist != null ? playlist.folder : Playlist.FOLDER;
				// For folder x and uri y.mp3 the asset opened is x/y.mp3.
				assetTask.execute(getAssets().openFd(folder + "/" + item.uri));
			} catch (IOException e) {
				// A missing asset still shows the dialog, with the item's own title and description.
				handler.post(new ShowTrackInfoWithoutTags(this, item));
			}
		} else {
			TrackInfoTask urlTask = new TrackInfoTask(new TrackTagsCallback(this, item));
			pendingTask = urlTask;
			// Any other item is looked up by its uri through TrackInfoTask.
			urlTask.execute(item.uri);
		}
	}

	/**
	 * Shows the live stream's status: the item title with the song title under it, then status,
	 * listeners, peak, maximum and bitrate, one a line. {@link Result#empty()} means the status page
	 * could not be read, which gives the error toast. It may be called from any thread; the dialog
	 * work is posted.
	 */
	private void showStreamInfo(final AudioItem item, final Result result) {
		pendingTask = null;
		pendingItem = null;
		// The check compares references, so only the instance that Result.empty() returns counts
		// as failure.
		if (result == Result.empty()) {
			// This path clears only the pending state; the loading dialog goes away inside the
			// posted ShowTrackInfoError.
			handler.post(new ShowTrackInfoError(this));
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String lineEnding = System.getProperty("line.separator");
				// For title Radio and description Song the title reads Radio, a blank line, then
				// Song; an empty description leaves just Radio.
				trackInfoTitle = result.getDescription().length() > 0
					? item.title + lineEnding + lineEnding + result.getDescription() : item.title;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// A nonzero streamStatus reads as online, zero as offline.
				trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online
				                                                     : R.string.metadata_status_offline)
					+ lineEnding
					+ getString(R.string.metadata_current_listeners, result.currentListeners,
					            result.uniqueListeners)
					+ lineEnding + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ lineEnding + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ lineEnding + getString(R.string.metadata_bitrate, result.bitrate);
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** Sends the manager the empty playlist shell and the track arrays to expand. */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio587857/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistId = getClass().getName();
		// The shell goes into the manager's static slot before EXPAND is sent, because the manager
		// takes it from there.
		Audio587857_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(),
		                           Audio587857_PlaylistManager.class);
		// The four arrays give the tracks' files, titles, descriptions and types; the filled list
		// returns through an EXPANDED broadcast.
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio587857_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio587857_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587857_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587857_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** The adapter is created once; later refreshes hand it the new playlist. */
	private void refreshList() {
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			// Created on the first playlist broadcast, with this screen's own row layout.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
			                                             R.layout.audio_list_row_audio587857));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	/**
	 * Takes the playlist the manager loaded or expanded; a playlist that could not be loaded is
	 * expanded from the track arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// NOT_LOADED starts an expansion, whose EXPANDED broadcast later arrives through the
			// else branch.
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else {
				Playlist managerPlaylist = Audio587857_PlaylistManager.getCurrentPlaylist();
				// A null slot leaves the list on screen unchanged.
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					refreshList();
				}
			}
		}
	}

	/**
	 * Forwards a live stream's status to showStreamInfo. The stream URL of a failed lookup (codes
	 * ERROR_UNPARSABLE and ERROR_IO) is kept in lastFailedUrl.
	 */
	static final class StreamStatusListener implements Callbacks.Listener {
		final Audio587857 audio;
		final AudioItem item;

		StreamStatusListener(Audio587857 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(Result result) {
			audio.showStreamInfo(item, result);
		}

		@Override
		public final void onTrackInfoError(String url, int code) {
			// Other codes leave lastFailedUrl alone, so the same stream is tried again next time.
			if (code == Callbacks.ERROR_UNPARSABLE || code == Callbacks.ERROR_IO) {
				audio.lastFailedUrl = url;
			}
		}
	}

	static final class TrackTagsCallback implements TrackInfoCallback {
		final Audio587857 audio;
		final AudioItem item;

		TrackTagsCallback(Audio587857 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onInfoLoaded(TrackInfo trackInfo) {
			// A null trackInfo sets the artist fields to empty strings, never null. The track description
			// is always cleared. Every field is set before showingTrackInfo turns true and showDialog(2)
			// runs.
			audio.removeDialog(3);
			audio.pendingTask = null;
			audio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// The stream status text is emptied whatever the lookup returned.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.pendingItem = null;
			audio.showDialog(2);
		}
	}

	/**
	 * Gives the same result as TrackTagsCallback with a null trackInfo, except that pendingItem is
	 * cleared before the fields are set.
	 */
	static final class ShowTrackInfoWithoutTags implements Runnable {
		final Audio587857 audio;
		final AudioItem item;

		ShowTrackInfoWithoutTags(Audio587857 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Closes the loading dialog whose preparation started the asset lookup that failed to
			// open.
			audio.removeDialog(3);
			audio.pendingTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	static final class ShowTrackInfoError implements Runnable {
		final Audio587857 audio;

		ShowTrackInfoError(Audio587857 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Only the loading dialog and a toast; the track-info fields and the pending state
			// stay as showStreamInfo left them.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
