/*
 * Runs one MediaPlayer at a time: start intents go through onStartCommand to handlePlay, pause,
 * stop or next, and play builds a fresh player whose onPrepared, onCompletion and onError
 * callbacks drive the rest. Every state change passes through setState, which mirrors the state
 * into the held Playlist, starts or stops the foreground notification and broadcasts the state. A
 * playlist reaches the service from a bound screen through setPlaylist, or from a playlist
 * manager's thread through onPlaylistLoaded. onPlaylistLoaded hops to the main thread and
 * completes a PLAY that was waiting for that load.
 */
package com.torbeto.cakmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service the audio screens drive. It is started with the action intents (PLAY,
 * PAUSE, STOP, PREVIOUS, NEXT) and bound for queries; it plays the playlist handed to it through
 * setPlaylist with a MediaPlayer, reports its state through local broadcasts and shows an ongoing
 * notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Playing, Paused, Stopped, Preparing
	}

	/**
	 * These are private; screens get them through getPlayAction and its siblings on the bound
	 * service.
	 */
	private static final String ACTION_PLAY = "com.torbeto.cakmad.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.torbeto.cakmad.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.torbeto.cakmad.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.torbeto.cakmad.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.torbeto.cakmad.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.torbeto.cakmad.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.torbeto.cakmad.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.torbeto.cakmad.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torbeto.cakmad.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.torbeto.cakmad.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.torbeto.cakmad.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.torbeto.cakmad.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.torbeto.cakmad.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.torbeto.cakmad.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.torbeto.cakmad.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
		"com.torbeto.cakmad.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.torbeto.cakmad.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.torbeto.cakmad.broadcast.ERROR";

	/**
	 * The screens store the repeat and shuffle modes in this file.
	 */
	private static final String PREFS_NAME = "com.torbeto.cakmad.AudioActivity";

	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Must not be 0, which startForeground rejects.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, set and read on the main thread only.
	 */
	private static AudioService instance;

	/**
	 * The index played when a playlist adopted through onPlaylistLoaded starts on its own.
	 */
	public int startIndex;

	/**
	 * Together with startIndex, lets adoptPlaylist start playback on its own when a refreshed copy
	 * of the held playlist arrives while the service is stopped.
	 */
	private boolean autoStart;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer; it guards every call that needs a
	 * prepared player: duration, position, seek and resume.
	 */
	private boolean prepared;
	private State state = State.Stopped;
	/**
	 * Kept from the last start intent that carried it and echoed in each state broadcast.
	 */
	private int playerType;
	private String nowPlayingText;

	// A PLAY that waits for its playlist to be loaded by a playlist manager.
	private String pendingPlaylistId;
	/**
	 * The TRACK_INDEX of that PLAY, resolved only when the playlist arrives.
	 */
	private int pendingIndex;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Notification channels exist only from Android O; IMPORTANCE_LOW keeps the notification
		// silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * START only keeps the service alive; the other actions are the player commands.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without the extra keeps the previous value.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();

		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// PREVIOUS always starts playback at the index playPrevious moves to, even from pause
			// or stop.
			if (playlist != null) {
				playlist.playPrevious();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				next(Playlist.AdvanceReason.MANUAL);
			}
		}

		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX (-1: the current index, or 0) of the held playlist, or resumes it when
	 * that track is paused. A PLAY for another playlist that brings a load intent waits for that
	 * playlist to arrive through onPlaylistLoaded.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		// Waits only when both the id and the load intent are given and the held playlist is
		// another one or none. A cancelled load intent clears the wait. Nothing plays either way
		// until onPlaylistLoaded.
		if (playlistId != null && loadIntent != null &&
		    (playlist == null || !playlistId.equals(playlist.playlistId))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
			return;
		}

		if (playlist == null) {
			return;
		}

		index = resolveIndex(index);
		// Only a paused player on the same track is resumed; in any other case, including a
		// different paused track, the track starts from its beginning.
		if (state == State.Paused && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
			resume();
		} else {
			play(index);
		}
	}

	/**
	 * Example: -1 with current index 3 gives 3, and -1 with no current index (-1) gives 0. Any
	 * other value passes through, and play ignores it when getItem gives null.
	 */
	private int resolveIndex(int index) {
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		return (index == -1) ? 0 : index;
	}

	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		// Releasing first keeps a single MediaPlayer alive and resets prepared. The old track's
		// live text is cleared so getTrackTitle falls back to the new title.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = null;

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Assets are opened by the playlist's folder plus the item's uri; the descriptor
				// is closed once its range has been handed to the player.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			// A bad data source never reaches Preparing: fail stops playback and reports the
			// error.
			fail();
			return;
		}

		// Preparing is broadcast before TRACK_CHANGED, and prepareAsync returns at once;
		// onPrepared later starts the track unless a PAUSE arrived in between.
		setState(State.Preparing);
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		player.prepareAsync();
	}

	private void resume() {
		if (prepared) {
			player.start();
			setState(State.Playing);
		} else {
			// Not prepared yet: leaving Paused lets onPrepared start the track when preparation
			// ends.
			setState(State.Preparing);
		}
	}

	/**
	 * Pauses a playing track; a track still preparing stays paused once it is prepared.
	 */
	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		} else if (state == State.Preparing) {
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		nowPlayingText = null;
		setState(State.Stopped);
	}

	/**
	 * Plays the track the playlist advances to, or stops at the end of the list.
	 */
	private void next(Playlist.AdvanceReason reason) {
		// Playlist decides what advance does with MANUAL versus COMPLETED; a false return ends
		// playback.
		if (playlist.advance(reason)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * Stops, then reports the error, so the message stays in the screens' title line.
	 */
	private void fail() {
		// The title is taken before stop clears currentItem.
		String title = (currentItem != null) ? currentItem.title : "";
		stop();

		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set even when paused, so a later resume can start the player at once.
		prepared = true;
		if (state == State.Paused) {
			return;
		}

		mp.start();
		setState(State.Playing);

		// Only live sources ask for the song on air, and only after playback has begun.
		if (currentItem.source.isLive()) {
			lookUpNowPlaying(currentItem);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			next(Playlist.AdvanceReason.COMPLETED);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Asks the stream's status page for the song on air and sends it as the now-playing text.
	 */
	private void lookUpNowPlaying(final AudioItem item) {
		new Callbacks(new TrackInfoCallback() {
			@Override
			public void onComplete(Result result) {
				String text = result.getDescription();
				// The identity check drops an answer for a track that is no longer current; an
				// empty text leaves the title unchanged.
				if (item == currentItem && text.length() > 0) {
					nowPlayingText = text;
					Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
					intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
					broadcastManager.sendBroadcast(intent);
				}
			}
		}).execute(item.uri);
	}

	/**
	 * Records the state (also in the playlist), redraws the notification, then broadcasts it.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}

		// Playing rebuilds the notification, so its title follows getTrackTitle. Preparing leaves
		// the notification as it is, and Paused and Stopped remove it. The broadcast goes out on
		// every call, even when the state did not change.
		if (newState == State.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != State.Preparing) {
			stopForeground(true);
		}

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The ongoing notification; a tap opens the playlist's owner activity.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getTrackTitle())
			.setOngoing(true);

		if (playlist != null && playlist.playlistId != null) {
			try {
				// The playlist id is used as the class name of the activity to open.
				// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes
				// its extras.
				Intent intent = new Intent(this, Class.forName(playlist.playlistId));
				intent.putExtra("fromNotification", true);
				builder.setContentIntent(
					PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			} catch (ClassNotFoundException e) {
				// The notification then opens nothing.
			}
		}

		return builder.build();
	}

	/**
	 * Called on a playlist manager's worker thread after a fresh load.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main looper so adoptPlaylist runs on the thread that owns instance and the
		// player. A playlist that arrives after the service is destroyed is dropped.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (instance != null) {
				instance.adoptPlaylist(loaded);
			}
		});
	}

	/**
	 * Called on a playlist manager's worker thread after an expansion.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	/**
	 * Completes a PLAY waiting for this playlist, or takes the new track list of the playlist
	 * being played, keeping the current item.
	 */
	private void adoptPlaylist(Playlist loaded) {
		// A waiting PLAY takes priority over refreshing the held playlist.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(resolveIndex(pendingIndex));

		} else if (playlist != null && playlist.isSamePlaylist(loaded)) {
			if (currentItem != null) {
				// The current item is looked up by object first, then by its uri as an id. If
				// neither gives a valid index, the loaded list keeps its own current index.
				int index = loaded.indexOf(currentItem);
				if (index == -1) {
					index = loaded.indexOfId(currentItem.uri);
				}
				if (loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}
			setPlaylist(loaded);

			// Auto start applies only to a refresh of the held playlist, and only while stopped.
			if (autoStart && state == State.Stopped) {
				play(startIndex);
			}
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Holds the very object (the screens share it); the playlist it replaces is left stopped.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// The player is not touched; currentItem stays the playing track even if the new list does
		// not contain it.
		if (playlist != null && playlist != newPlaylist) {
			playlist.playbackState = State.Stopped;
		}
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public State getPlaybackState() {
		return state;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	/**
	 * True when the current track comes from the network rather than the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, or the song on air of a live stream.
	 */
	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		// The live text wins once lookUpNowPlaying has found one for the current track.
		return (nowPlayingText != null) ? nowPlayingText : currentItem.title;
	}

	/**
	 * In ms; -1 until the track is prepared.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * In ms; -1 until the track is prepared.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			// Ignored before preparation; the broadcast reports the requested position.
			player.seekTo(position);

			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a playlist the mode is dropped; it is not written to the preferences here.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getDefaultRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	public Playlist.ShuffleMode getDefaultShuffleMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The shuffle mode is stored under the key PLAYLIST_MODE.
		return Playlist.ShuffleMode.valueOf(
			prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
