/*
 * Drives a music player screen: it lists a playlist in a RecyclerView, binds to AudioService to
 * play, pause, seek and skip, and mirrors the service's state in a control bar through local
 * broadcasts. The playlist is either built at once from array resources or, when expandable,
 * loaded and expanded through Audio587846_PlaylistManager, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts swap in a new playlist and pass it to the service. Shuffle and
 * repeat modes persist in shared preferences and are pushed to both the local and the service
 * playlist. A per-track context menu opens track-info dialogs, drives cache actions and runs a
 * permission chain that ends in SetRingtoneService. The service binding and the three receivers
 * are set up in onStart and torn down in onStop.
 */
package com.torbeto.cakmad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as both track callbacks that
 * refreshAdapter passes to AudioListAdapter, so list taps and long-press menus come back to
 * onTrackClick and onTrackContextMenu.
 */
public class Audio587846 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
	/**
	 * Set in onServiceConnected from the binder's serviceReference and cleared in onDestroy; it is
	 * null until the connection arrives, so code that uses it first checks it or goes through
	 * isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	/**
	 * The playlist shown in the list. It is replaced when built from resources, when the manager
	 * reports a loaded or expanded list, or in onServiceConnected, where it becomes the service's
	 * own object if both have the same playlist identity.
	 */
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * True from a bindService call until onStop; with serviceBound it keeps onStart from binding
	 * twice and tells onStop that unbindService is needed even if the connection never completed.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu group code (1 ringtone, 2 notification, 3 alarm) held across the write-settings screen
	 * and the runtime permission prompt; -1 means no request is pending, and the dialog, result
	 * and completion paths reset it and permissionTrackIndex together.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track position paired with permissionRequestCode, so setRingtone can still find the track
	 * after the user returns from a system screen or prompt.
	 */
	private int permissionTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitleText, kept even when the view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Cancelled and dropped in onStop so the background sweep doesn't outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Resolved once in onCreate through AppNames; used for the share fallback text when no track
	 * text is available.
	 */
	int appNameId = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by cacheConnection; when present, cache menu actions call it directly, otherwise they
	 * start AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheController cacheListener;

	private static boolean rememberState = true;

	/**
	 * Result of Playlist.isExpandable for the track resources; it routes the playlist through
	 * Audio587846_PlaylistManager and enables the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the playlist and the service are ready; onCreate
	 * clears it, and refreshAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance just before a configuration-change teardown
	 * and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, read from its scroll view when saving state and
	 * reapplied after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by showTrackInfo and saved in the instance state, so
	 * dialog 2 can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched; finding it in the saved bundle makes onCreate
	 * treat track info as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled in onDestroy or when the progress dialog is dismissed,
	 * and cleared by showTrackInfo once a result arrives.
	 */
	MetadataTask pendingTask;
	boolean showingTrackInfo;
	/**
	 * URL whose live-stream metadata fetch last failed; shouldFetchMetadata refuses to fetch it
	 * again, and it survives recreation through the saved bundle.
	 */
	volatile String lastFailedUrl;
	/**
	 * Refresh menu item, present only when the menu was created with needRefreshAction set.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a requested refresh animation while refreshItem doesn't exist yet;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh entry stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * This starting value is kept only when applyThemeColors gets -1 and no toolbar theme
	 * resolves.
	 */
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	
	private boolean serviceBound = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * These flags gate both the context menu entries and the handlers for groups 1 to 4.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Before Android M apps need no special grant to change system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
	 * without a phone radio.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only or removed storage fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// Request codes 1, 2 and 3 come from the ringtone, notification and alarm menu groups. The
		// alarm code maps to TYPE_ALARM, matching getRingtoneTypeLabel. A denied or empty
		// result does nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The reset runs for every request code, including those passed on to super.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen; the
	 * return comes to onActivityResult under request code 50, which continues with
	 * requestStoragePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Points the settings screen at this app's own entry.
							intent.setData(Uri.parse("package:com.torbeto.cakmad"));
							startActivityForResult(intent, 50);
							break;

						// Declining or dismissing the dialog leaves no request pending, so a later
						// return from settings has nothing to resume.
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * Last gate before setRingtone. If WRITE_EXTERNAL_STORAGE is already granted it calls
	 * setRingtone at once; otherwise it requests the permission, first showing an explanation
	 * dialog when the platform asks for a rationale, and the answer comes back to
	 * onRequestPermissionsResult under the same code.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
		                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		    PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored permissionRequestCode, which equals
									// requestCode from this call, so the result maps to the right
									// sound type.
									ActivityCompat.requestPermissions(Audio587846.this,
									                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									                                  permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;

								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});

				return;

			} else {
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  requestCode);
				return;
			}

		} else {
			// Same mapping as onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm; any
			// other code does nothing.
			switch (requestCode) {
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				
				default:
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Starts the manager's LOAD action on the playlist JSON file, passing maxAgeMillis as its
	 * max-age extra; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter makes the receiver call expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.torbeto.cakmad.Audio587846.PlaylistManager.action.LOAD", null, this,
		                           Audio587846_PlaylistManager.class);
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILENAME", "Audio587846_playlist.json");
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventTag() { return "Audio".toLowerCase() + "_event"; }

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION from a stale row, are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventTag();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the share text. Example: title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)", then a space and the uri if showsUrl(), all wrapped in listening_to.
	 * With no title only the uri is used, and a null track passes an empty string to listening_to.
	 */
	private String describeTrack(AudioItem track) {
		String status = "";

		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					status = title + " (";

					// Album leads when present, else artist, else year, so the parts stay
					// comma-separated with no leading comma; with only a year the result is "Song
					// (1999)".
					if (hasAlbum) {
						status += album;

						if (hasArtist) {
							status += ", " + artist;
						}

						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasArtist) {
						status += artist;

						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasYear) {
						status += year;
					}

					status += ")";

				} else {
					status = title;
				}

				if (track.showsUrl()) {
					if (status.length() > 0) {
						status += " ";
					}

					status += track.uri;
				}

			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					status = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, status);
	}
	
	/**
	 * Records statusText even if the view can't be found; the view is looked up lazily because
	 * onStop and playTrack set the cached reference to null.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looked up lazily like the title view, and skipped without error when the layout has no
	 * time_total view.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist with the current shuffle and repeat modes, stores it as the
	 * manager's current playlist, then starts the manager's EXPAND action with the four track
	 * array resources and a request to save afterwards. The PLAYLIST_EXPANDED broadcast later
	 * adopts the result and stops the refresh animation started here.
	 */
	private void expandPlaylist() {

		// Expand the playlist from the track array resources
		Intent intent = new Intent("com.torbeto.cakmad.Audio587846.PlaylistManager.action.EXPAND", null,
		                           getApplicationContext(), Audio587846_PlaylistManager.class);

		// Set playlist repeat and shuffle modes
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio587846/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// Both build paths, here and in onCreate, give the playlist the class name as its
		// playlistId.
		expander.playlistId = getClass().getName();
		Audio587846_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587846_track_files);
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587846_track_titles);
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio587846_track_descriptions);
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio587846_track_types);
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILENAME", "Audio587846_playlist.json");
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
	 * saved scroll position and consumes any pending autoplay request. Does nothing before
	 * onCreate has set up recyclerView.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter =
				new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587846);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Runs after the adapter has its data so the scroll target exists.
		restoreListPosition();
		
		// An explicit index from the launching intent wins over autoPlayPending. Playback starts
		// only if the service is stopped, or paused on a different playlist. Either way the request
		// is consumed, so it never repeats.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service is paused on another playlist while this screen shows its
				// own, so playTrack runs; paused on this same playlist, the paused track is left
				// alone and only the request is dropped.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsAreSame)) {
					playTrack(autoPlayTrackIndex);
				}
				
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
				
			} else if (autoPlayPending) {
				boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsAreSame)) {
					playTrack(0);
				}
				
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while list index and player state go to
	 * getPreferences, which is private to this activity.
	 */
	private static final String PREFS_NAME =
		"com.torbeto.cakmad.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The stored key is "PLAYLIST_MODE"; changing it would drop users' saved shuffle setting.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	private SharedPreferences getSharedPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * loadShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and service
	 * fallbacks only run when getSharedPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;

			} else if (audioService != null) {
				mode = audioService.getDefaultShuffleMode();

			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;

			} else if (audioService != null) {
				mode = audioService.getDefaultRepeatMode();

			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * A missing key yields OFF; a stored name that matches no RepeatMode makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			String modeName =
				prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			String modeName =
				prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * Defaults to position 0, the top of the list, when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index.
	 * When no row is fully visible, NO_POSITION is stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);

					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk by the time onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Compares playlist identity only; it is true whether the service is playing, paused or
	 * stopped on this playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isCurrent = false;

		if (audioService != null && playlist != null) {
			isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()));
		}

		return isCurrent;
	}

	/**
	 * Refreshes the control bar from the service. When the service holds this playlist, it enables
	 * the seek bar, sets its maximum to the duration, fills the times and title, starts
	 * progressUpdater while playing and attaches the seek listener; otherwise it resets everything
	 * to the idle no_track look. It returns early when the layout has no seek bar.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);

			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());
				
				// The service's title only replaces a missing or idle title, so text set by a
				// NOW_PLAYING broadcast survives; clearing trackTitleView, as playTrack does,
				// forces the replacement.
				if (trackTitleView == null ||
				    statusText == null ||
				    statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getTrackTitle());
				}

				String timeText = "0:00";

				// A position of -1 means the service has none, shown as 0 progress and "0:00".
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormat.format(position);

				} else {
					seekBar.setProgress(0);
				}

				setCurrentTimeText(timeText);

				timeText = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					timeText = TimeFormat.format(duration);
				}

				setTotalTimeText(timeText);

				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every second for as long as the service keeps
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek the service; programmatic setProgress calls also reach
					// this listener but with fromUser false.
					if (fromUser) {
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitleText(getString(R.string.no_track));

			stopTrackBlink();
			
			// Redraws the rows so any playing marker from the previous state is cleared.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stores the playlist as the manager's current one, then starts the SAVE action on the JSON
	 * file; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent("com.torbeto.cakmad.Audio587846.PlaylistManager.action.SAVE", null, this,
			           Audio587846_PlaylistManager.class);
		intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILENAME", "Audio587846_playlist.json");
		Audio587846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, so the time flashes
	 * while playback is paused; Paused broadcasts start it and Playing, Stopped and Preparing stop
	 * it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Leaves the time visible when the blink stops; does nothing until timeCurrentView has been
	 * looked up.
	 */
	private void stopTrackBlink() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stopBlink();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so posted runnables update dialogs and views
	 * there after the current callback returns.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Wires the control buttons and list, restores dialog, title and menu state from the saved
	 * bundle, reads the autoplay index from the launching intent, then gets a playlist either
	 * through the manager service or straight from resources, and finally applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio587846_activity_title);

		// View.NO_ID leaves the inflated root with the id from its own layout, which
		// onToolbarSwatchReady later looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view; setHasFixedSize is called on it without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppNames.getDefaultNameId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Track info counts as restoring when the dialog was showing or a fetch was under way,
			// which makes onCreate request the playlist with a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist; without a saved bundle the expandable flag is recomputed, and a running
		// expansion resumes the refresh animation.
		if (!Audio587846_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio587846_track_types, R.array.Audio587846_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// While track info is showing or being restored, 0 is passed instead.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}
				requestPlaylistLoad(maxAgeMillis);

			} else {
				// A non-expandable playlist is built at once from the track array resources and
				// shown; the service isn't bound yet, so refreshAdapter's autoplay step waits and
				// onServiceConnected handles it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio587846/playlist_1";
				Playlist.PlaylistExpander resourceExpander =
					expander.fromResources(this,
					                       R.array.Audio587846_track_files,
					                       R.array.Audio587846_track_titles,
					                       R.array.Audio587846_track_descriptions,
					                       R.array.Audio587846_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();

				refreshAdapter();
			}

		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio587846_track_types, R.array.Audio587846_track_files);
			}

			if (Audio587846_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy() {
		// Cancels any metadata task still running and drops the service reference; unbinding
		// already happened in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The list position and playback state are saved each time the screen leaves the
		// foreground, ready for restoreListPosition.
		saveListPosition();
		retainedForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch still under way is saved so onCreate can treat the dialog as restoring.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog only while it is showing; otherwise the
		// key is not written and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds to AudioService with the START action and player type 0, registers the audio, ringtone
	 * and playlist receivers on the local broadcast manager, then draws the controls, which show
	 * the idle state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// playTrack can also start a bind, so both flags are checked to avoid a second binding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.torbeto.cakmad.audio.action.START", null,
			                           this, AudioService.class);
			intent.putExtra("com.torbeto.cakmad.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent and set to null in onStop, so each is registered
		// once per start.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torbeto.cakmad.broadcast.STATE_CHANGED");
			filter.addAction("com.torbeto.cakmad.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torbeto.cakmad.broadcast.POSITION_CHANGED");
			filter.addAction("com.torbeto.cakmad.broadcast.TRACK_CHANGED");
			filter.addAction("com.torbeto.cakmad.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torbeto.cakmad.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torbeto.cakmad.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sweep, unbinds the service, unregisters the three receivers, drops cached views so
	 * they are found again after a restart, and stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio587846_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending also needs unbindService, hence the check on serviceBinding as
		// well.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio587846_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One static checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// -1 means no background color, so the control bar keeps its background. The icon color is
		// still passed on, where -1 falls back to the toolbar theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(iconColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress spinner shown while they are
	 * fetched. Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
	 * showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) {
			case 2:
				// Reassigned each time the dialog is created; onPrepareDialog fills whichever view
				// is current.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog =
					new AlertDialog.Builder(this)
					             .setView(trackInfoView)
					             .setPositiveButton(android.R.string.ok,
					                new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int id) {
							                // Both the OK button and cancelling clear
							                // showingTrackInfo, so a saved state will not reopen
							                // the dialog.
							                showingTrackInfo = false;
						                }
					                })
					             .setOnCancelListener(new DialogInterface.OnCancelListener() {
						             public void onCancel(DialogInterface dialog) {
							             showingTrackInfo = false;
						             }
					             })
					             .create();
				break;

			case 3:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;

							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Returns false for null. Example: after onError records lastFailedUrl "u", a second info
	 * request for "u" shows the empty result without fetching again.
	 */
	private boolean shouldFetchMetadata(String url) {
		boolean shouldFetch = false;
		if (url != null) {
			shouldFetch = (!url.equals(lastFailedUrl));
		}
		return shouldFetch;
	}

	/**
	 * For dialog 2 it copies the trackInfo fields into the view, hiding each heading, rule and
	 * text whose value is null or empty. For dialog 3 it starts a fetch suited to pendingItem:
	 * live-stream metadata, asset metadata from the app's assets, or remote track info, each
	 * reporting through a callback that calls showTrackInfo, which swaps dialog 3 for dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					TextView tv;
					View heading;

					if (trackInfoView != null) {
						String title = trackInfoTitle;
						// A null or empty title shows the track_has_no_title string instead.
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							tv.setText(title);
						}

						heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

								final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The saved scroll offset is applied in a posted runnable,
									// after the description text has been laid out and the content
									// has its full height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}

						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			case 3:
				// Captured as final so the callbacks refer to this item even after pendingItem
				// changes.
				final AudioItem audioItem = pendingItem;

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// A URL that failed before skips the network and shows the item with empty
						// stream details.
						if (shouldFetchMetadata(audioItem.uri)) {
							pendingItem = audioItem;

							final TrackInfoCallback callback = new TrackInfoCallback() {
								@Override
								public void onComplete(final Result result) {
									showTrackInfo(audioItem, result);
								}

								@Override
								public void onError(final String message) {
									lastFailedUrl = audioItem.uri;
									showTrackInfo(audioItem, Result.empty());
								}
							};

							Callbacks callbacks = new Callbacks(callback);
							pendingTask = callbacks;
							callbacks.execute(audioItem.uri);

						} else {
							showTrackInfo(audioItem, Result.empty());
						}

					} else {
						pendingItem = audioItem;

						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onComplete(final Result result) {
								showTrackInfo(audioItem, result);
							}

							@Override
							public void onError(final String message) {
								showTrackInfo(audioItem, Result.empty());
							}
						};

						if (audioItem.isAsset()) {
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
							pendingTask = assetMetadataTask;

							// Example: folder "music" and uri "a.mp3" open "music/a.mp3". openFd
							// throws IOException for a missing or compressed asset, which clears
							// the pending state and shows empty info instead.
							try {
								String filename = audioItem.uri;
								String folder = playlist.folder;
								if (folder != null && !("".equals(folder))) {
									filename = folder + "/" + filename;
								}
								assetMetadataTask.execute(getAssets().openFd(filename));

							} catch (IOException ex) {
								ex.printStackTrace();

								pendingTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										AudioItem item = audioItem;

										@Override
										public void run() {
											showTrackInfo(item, Result.empty());
										}
									});
								}
							}

						} else {
							TrackInfoTask trackInfoTask = new TrackInfoTask(callback);
							pendingTask = trackInfoTask;
							trackInfoTask.execute(audioItem.uri);
						}
					}

				} else {
					// With no pending item there is nothing to fetch, so the spinner is removed on
					// the next pass of the message loop.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Swaps the refresh item's action view for the progress layout; before the menu exists it only
	 * sets refreshPending, and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clearing the action view brings back the refresh icon; refreshPending is cleared either way
	 * so a deferred start is dropped too.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 with no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null,
					                           this, audioService.getClass());
					intent.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX",
					                (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torbeto.cakmad.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventTag();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
					                           this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
					                           this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, prev and next go to the service; otherwise
				// only the local selection moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
					                           this, audioService.getClass());
					startService(intent);
					
				} else {
					if (playlist != null) {
						playlist.playPrevious();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
					                           this, audioService.getClass());
					startService(intent);
					
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes; repeat below cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, the service's playlist, the indicator and the stored
	 * preference, then shows msg if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When isIdenticalTo reports that the service's list matches this one, the shuffle
				// done above is not repeated on it.
				boolean differentItems = (playlist != null) ? !serviceList.isIdenticalTo(playlist) : true;
				if (differentItems) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The stored value wins over the playlist's own mode the next time getShuffleMode
				// runs.
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service gets the mode through its setter while the local playlist's field is set
	 * directly; both then match the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A single Toast is reused, so repeated taps replace its text rather than queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The off state uses the dimmer accent tint and the on state the full theme color. SHUFFLE
	 * keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = themeAccentColor;
					break;

				case SHUFFLE:
					color = themeColor;
					break;

				default:
					imageButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF is drawn in the dimmer accent color; ONE_TRACK and ALL_TRACKS use themeColor, and only
	 * ONE_TRACK switches to the single-track icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = themeAccentColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
					color = themeColor;
					break;

				default:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while the service plays this playlist.
	 * Example: the service plays another playlist, so play stays visible here.
	 */
	private void updatePlayPauseButtons(boolean isAudioPlaying) {
		boolean isCurrent = (isAudioPlaying && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 takes the primary text color from the toolbar theme, leaving themeColor unchanged when none
	 * resolves, and any other value is used as is. themeAccentColor then gets the theme's secondary
	 * text color for the off-state indicators, or the same color when no toolbar theme resolves.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
			}

		} else {
			themeColor = color;
		}

		// The accent starts equal to themeColor so it has a value when no toolbar theme resolves.
		this.themeAccentColor = themeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.themeAccentColor =
				ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}

	/**
	 * Moves the playlist's current index, then needs an adapter item at that index and a connected
	 * service; it hands the playlist to the service and starts PLAY with the track index. Without
	 * an item or a service only the index changes.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter
			adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem
			audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			Intent intent =
				new Intent(audioService.getPlayAction(), null,
				           this, audioService.getClass());
			intent.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX",
			                trackIndex);

			startService(intent);

			// Clearing the cached view also lets updateControls replace the title with the
			// service's track title.
			trackTitleView = null;
			// When not yet bound, it binds with the same intent and onServiceConnected refreshes
			// the controls; otherwise they refresh now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			} else {
				updateControls();
			}
		}
	}

	/**
	 * The one listener serves both buttons and tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String confirmMsg,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(confirmMsg)
		                             .setPositiveButton(android.R.string.ok, listener)
		                             .setNegativeButton(android.R.string.cancel, listener)
		                             .setOnCancelListener(cancelListener)
		                             .create()
		                             .show();
	}

	/**
	 * Each entry's group id is the action code and its item id the track position;
	 * onContextItemSelected reads both back. The track-info entry appears only for a real item,
	 * and the ringtone entry only on devices with a phone radio.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneOption) {
					if (hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (showNotificationOption) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmOption) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareOption) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		// An item id of -1 carries no track position, so the selection goes to super.
		if (itemIndex != -1) {
			switch (item.getGroupId()) {

				// Track info
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							pendingItem = track;
							// showDialog(3) shows the spinner, and its onPrepareDialog starts the
							// fetch for pendingItem.
							showDialog(3);
						}
					}

					return true;

				// Download to the cache and play when done
				case 11:

					if (playlist != null) {
						AudioItem track = playlist.getItem(itemIndex);
						// Only cacheable tracks that are not live streams can be downloaded.
						if (track != null && track.isCacheable() && !track.source.isLive()) {
							// Each PendingIntent gets its own request code, since the platform
							// would otherwise treat two PendingIntents with equal intents and
							// codes as the same one.
							int requestCode = DownloadRequestCodes.nextRequestCode();

							String fromUri = track.uri;
							String trackTitle = track.title;

							Intent intent = new Intent("com.torbeto.cakmad.audio.action.PLAY", null, this,
							                           AudioService.class);
							intent.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX", itemIndex);
							intent.putExtra("com.torbeto.cakmad.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								intent.putExtra("com.torbeto.cakmad.extra.PLAYLIST_ID",
								                playlist.playlistId);
							}

							intent.putExtra("com.torbeto.cakmad.extra.PLAYLIST_MANAGER_PREFIX",
							                Audio587846_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.torbeto.cakmad.extra.TITLE", trackTitle);
							}

							Intent playlistLoadIntent =
								Audio587846_PlaylistManager.createLoadIntent(this, "Audio587846_playlist.json");
							intent.putExtra(
								"com.torbeto.cakmad.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
								                         DownloadRequestCodes.nextRequestCode(),
								                         playlistLoadIntent, 0));

							// AudioCacheService receives this intent to start AudioService
							// playback of the track when the download is done, along with the
							// playlist id, the manager's action prefix and an intent that reloads
							// the playlist file.
							PendingIntent autoPlayIntent =
								PendingIntent.getService(this, requestCode, intent, 0);

							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise the download
								// is requested with an intent carrying the same URI and autoplay
								// intent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(
										fromUri, false, true, autoPlayIntent);

								} else {
									Intent downloadIntent = new Intent(
										"com.torbeto.cakmad.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

									downloadIntent.putExtra(
										"com.torbeto.cakmad.extra.FROM_URI", fromUri);
									downloadIntent.putExtra(
										"com.torbeto.cakmad.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
										"com.torbeto.cakmad.extra.AUTOPLAY_INTENT", autoPlayIntent);

									startService(downloadIntent);
								}

								getEventTag();
								getActivityTitleForAnalytics();

							} else {
								Toast.makeText(this,
								               R.string.error_unable_to_start_audio_service,
								               Toast.LENGTH_LONG).show();
							}
						}
					}

					return true;

				// Queue a download to the cache
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null && track.isCacheable() && !track.source.isLive()) {
							Intent intent = null;
							
							if (audioCacheService != null) {
								audioCacheService.download(track.uri);
								
							} else {
								intent = new Intent("com.torbeto.cakmad.AudioCache.action.DOWNLOAD", null,
								                    getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torbeto.cakmad.extra.FROM_URI", track.uri);
								intent.putExtra("com.torbeto.cakmad.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					return true;

				// Delete from the cache
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.torbeto.cakmad.AudioCache.action.DELETE", null,
								                           getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torbeto.cakmad.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								audioCacheService.deleteItem(track.uri);
							}
						}
					}

					return true;

				// Cancel a cache download
				case 13:
					// Cancelling a download needs the bound cache service; without it the
					// selection does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}

					return true;

				// Play
				case 14:
				case 15:
					playTrack(itemIndex);

					getEventTag();
					getActivityTitleForAnalytics();

					return true;

				// Pause (16) or stop (17) the current track
				case 16:
				case 17: {
					if (audioService != null && playlist != null) {
						// Acts only when the service holds this playlist and the index is
						// selectable.
						boolean isCurrentTrack =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							 playlist.isSelectable(itemIndex));

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent intent;
							if (item.getGroupId() == 17) {
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							} else {
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							}

							startService(intent);
						}
					}

					return true;
				}

				// Reset the playback position
				case 18: {
					// For the current track the service seeks to 0; in every case with a bound
					// cache service the cached size for the track id is set to 0, and any change
					// redraws the rows.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean isCurrentTrack =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							 playlist.isSelectable(itemIndex));
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getTrackId(itemIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getTrackId(itemIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}

				// Ringtone flow: write-settings access first, then storage permission, then
				// setRingtone. Menu code 3 becomes TYPE_ALARM along the way.
				case 1:
					if (showRingtoneOption) {
						// With write-settings access already granted, the flow goes straight to
						// the storage permission step.
						if (canWriteSettings()) {
							requestStoragePermission(1, itemIndex);

						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}

					return true;

				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemIndex);

						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}

					return true;

				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemIndex);

						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}

					return true;

				case 4:

					// Shares the describeTrack text for the chosen track as plain text through the
					// system chooser.
					if (showShareOption) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String shareData = describeTrack(audioItem);

								if (shareData.length() == 0) {
									shareData = getString(R.string.listening_to,
									                      AppNames.getAppName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareData);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								     .show();
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the list menu, pins the share action when enabled and keeps the refresh entry only
	 * when needRefreshAction is set; a refresh animation requested before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean showDrawer = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {

			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, showDrawer);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
				               Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh: {
				// The list position is saved before expanding so the reloaded list scrolls back to
				// the same place.
				saveListPosition();
				expandPlaylist();

				getEventTag();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
					                           this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			// Prefers the service's current track title and its URL when showsUrl() is true; with
			// no current track it describes the local playlist's current item; an empty result
			// falls back to listening_to with the app name.
			case R.id.share: {
				String shareData = "";
				
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getTrackTitle();
					if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track))) {
						shareData = getString(R.string.listening_to, trackName);
					}
					
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.showsUrl()) {
						if (shareData.length() > 0) {
							shareData += " ";
						}
						shareData += track.uri;
					}
					
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareData = describeTrack(playlist.getCurrentItem());
					}
				}
				
				if (shareData.length() == 0) {
					shareData = getString(R.string.listening_to,
					                      AppNames.getAppName(this, appNameId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareData);
				startActivity(intent);

				return true;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
	 * other than ALL_TRACKS or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
				             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED triggers a new expansion and SAVED
	 * a load with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio587846_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Clears the pending fetch state at once, then on the main thread replaces dialog 3 with
	 * dialog 2 filled from the result.
	 */
	void showTrackInfo(final AudioItem chosenItem, final Result info) {
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					final String MISSING_DATA = "";
					String shoutcast = MISSING_DATA;
					String description = MISSING_DATA;
					String artist = MISSING_DATA;
					String album = MISSING_DATA;
					String year = MISSING_DATA;

					// A null result or Result.empty() leaves only the item title; otherwise the
					// title gains two line breaks and the fetched description when that is
					// non-empty.
					if (info != null && info != Result.empty()) {
						String lineEnding = System.getProperty("line.separator");

						if (info.getDescription().length() > 0) {
							description =
								chosenItem.title +
								lineEnding +
								lineEnding +
								info.getDescription();
						} else {
							description = chosenItem.title;
						}

						// Builds the stream block line by line: online when streamStatus is
						// non-zero and offline otherwise, then current and unique listeners, peak,
						// maximum and bitrate.
						shoutcast =
							getString(info.streamStatus != 0 ?
							                      R.string.metadata_status_online :
							                      R.string.metadata_status_offline) +
							lineEnding +
							getString(R.string.metadata_current_listeners,
							          info.currentListeners,
							          info.uniqueListeners) +
							lineEnding +
							getString(R.string.metadata_peak_listeners, info.peakListeners) +
							lineEnding +
							getString(R.string.metadata_max_listeners, info.maxListeners) +
							lineEnding +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						description = chosenItem.title;
					}

					trackInfoTitle = description;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					// The description row always comes from the playlist item, not from the
					// fetched result.
					trackInfoDescription = chosenItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					shouldFetchMetadata(chosenItem.uri);
				}
			});
		}
	}

	// Brings the service's playlist in line with a newly loaded or expanded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.resetState();

				if (!serviceList.isEquivalent(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the service's current track in newPlaylist: the service list's index
					// is kept if it still holds the playing item, otherwise newPlaylist is
					// searched by item and then by uri. Example: the playing track moved from 3 to
					// 5, so indexOf finds 5 and sets it as current. If the lists differ in
					// identity, it returns without handing anything to the service.
					int newIndex = serviceList.getCurrentIndex();
					if (newIndex == -1 ||
					    !AudioItem.areSameTrack(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfId(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The new playlist inherits the service's playback state, so the list shows the
				// right playing or paused marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when the cache service isn't bound or the path is null or empty; otherwise the path
	 * goes through getFilePath and is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
		       new File(audioCacheService.getFilePath(path)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is working on this screen's playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.torbeto.cakmad.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.torbeto.cakmad.extra.STATE");

				intent.getIntExtra("com.torbeto.cakmad.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name makes valueOf throw.
				AudioService.State nowPlayingStatus = AudioService.State.valueOf(stateStr);

				switch (nowPlayingStatus) {
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTrackBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.startBlink();
						}
						break;

					// Stopped resets the seek bar and time, and blanks the title unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTrackBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					// Preparing counts as playing for the buttons, so pause is shown while the
					// track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopTrackBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.torbeto.cakmad.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only once the seek bar has been looked up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.torbeto.cakmad.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}

			} else if ("com.torbeto.cakmad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.torbeto.cakmad.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Example: the service is Stopped and the title reads
				// "Song", so new text is replaced by an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);

				} else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.State.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitleText(text);

			} else if ("com.torbeto.cakmad.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.torbeto.cakmad.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.torbeto.cakmad.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.torbeto.cakmad.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.torbeto.cakmad.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Stays true unless there is no service or the service holds a different playlist; a
			// service with no playlist also leaves it true.
			boolean wasPlaying = true;
			if ("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Audio587846_PlaylistManager loaded the playlist from a file
				
				if (audioService == null ||
				    (audioService.getPlaylist() != null &&
				     !audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio587846_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The adopted playlist is saved back to the file with the stored modes
					// applied.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.startBlink();
							}
						}
					}
				}

			} else if ("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// Audio587846_PlaylistManager could not load the playlist from a file
				expandPlaylist();

			} else if ("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Audio587846_PlaylistManager expanded the playlist
				
				if (audioService == null ||
				    (audioService.getPlaylist() != null &&
				     !audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio587846_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();

			} else if ("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Audio587846_PlaylistManager saved the playlist

			} else if ("com.torbeto.cakmad.Audio587846.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.torbeto.cakmad.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// A status name that matches no PlaylistStatus makes valueOf throw; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reads the service position once a second and reposts itself only while playing, so the chain
	 * ends when playback stops; a position of -1 is clamped to 0 by the seek bar.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Takes the service from the LocalBinder's serviceReference, then refreshes controls,
			// blinks the time if this playlist is paused, reconciles the two playlists and runs
			// any pending autoplay.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;

			updateControls();
			
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.startBlink();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks gets this playlist without auto-start.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						// With the same identity, this screen adopts the service's own object, so
						// index and mode changes made here act on the service's list directly.
						playlist = serviceList;
						
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
						
					}
				}
				// This path calls playTrack without checking whether the service is stopped or
				// paused.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Selects "audio_cache.dat" as the current file and passes this screen's own cache
			// file name to mergeAndDelete.
			audioCacheService =
				(AudioCacheService) ((LocalBinder) binder).serviceReference.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio587846_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. Example: the user granted access, so request 2 for
		// track 4 goes on to requestStoragePermission(2, 4); without access the pending request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}

			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in this order: storage mounted, index valid, not a live stream, and a phone radio
	 * for TYPE_RINGTONE. Each failure shows a toast and returns without starting SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String message =
				getString(R.string.unable_to_set_no_external_storage,
				          getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ?
			                 playlist.getItem(trackIndex) :
			                 null;
			if (item != null) {
				if (item.source.isLive()) {
					String message =
						getString(R.string.unable_to_set_live_stream,
						          getRingtoneTypeLabel(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					               Toast.LENGTH_LONG).show();
					return;
				}

				// The service gets the item, the playlist folder and the sound type;
				// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.torbeto.cakmad.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.torbeto.cakmad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.torbeto.cakmad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
				               Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are used in this class. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(labelResId);
	}

	/**
	 * Walks the playlist on a background thread and reconciles each cache entry with the files on
	 * disk and with the player, then reports whether anything changed so onPostExecute can redraw
	 * the list. The activity field must be set before execute, since doInBackground reads it
	 * without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio587846 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			Playlist currentPlaylist = activity.playlist;
			boolean isChanged = false;

			if (currentPlaylist != null &&
				activity.audioCacheService != null) {
				boolean hasWiFi = NetworkUtils.isWifiConnected();
				boolean hasPreferredNetwork = NetworkUtils.isCellularAllowed();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem nowPlayingItem = null;
					if (isSamePlaylist) {
						nowPlayingItem = activity.audioService.getCurrentItem();
					} else {
						// When the service is on another playlist, nowPlayingItem is
						// AudioItem.emptyItem() rather than that playlist's track.
						nowPlayingItem = AudioItem.emptyItem();
					}

					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isPlaying = item.isSameTrack(nowPlayingItem);

							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								if (cacheItem.flagged) {
									// A file counts as present only while WiFi is connected.
									// Example: a flagged entry checked without WiFi loses its flag
									// even if its file exists.
									boolean fileExists = hasWiFi && activity.cachedFileExists(cacheItem.filePath);

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										isChanged = true;
									}

								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A downloaded entry is flagged when its file is found, or
									// reset to NONE when not.
									boolean fileExists = hasWiFi && activity.cachedFileExists(cacheItem.filePath);

									if (fileExists) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
									}

									isChanged = true;
								}

								CacheItem.Status itemStatus = cacheItem.status;

								// Queued items start downloading only when
								// NetworkUtils.isCellularAllowed() reports true.
								if (hasPreferredNetwork && itemStatus == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.uri);
									}

								} else if (itemStatus == CacheItem.Status.PLAYING ||
									itemStatus == CacheItem.Status.STREAMING) {

									// A PLAYING or STREAMING status left on a track that isn't the
									// one now playing becomes STOPPED.
									if (!isSamePlaylist || !isPlaying) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
										isChanged = true;
									}
								}
							}

							// The now-playing track's status is set from the player after the
							// cache checks, so it overrides them: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (isSamePlaylist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);

									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
									}

									isChanged = true;

								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
									isChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no downloads start and no
					// playback statuses change.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								if (cacheItem.flagged) {
									boolean fileExists = hasWiFi && activity.cachedFileExists(cacheItem.filePath);

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										isChanged = true;
									}

								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = hasWiFi && activity.cachedFileExists(cacheItem.filePath);

									if (fileExists) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
									}

									isChanged = true;
								}
							}
						}
					}
				}

			}

			return isChanged;
		}

		@Override
		protected void onPostExecute(Object result) {

			Boolean isChanged = (Boolean) result;

			if (!isCancelled()) {
				// The list is redrawn only when the sweep changed an entry and the recycler still
				// exists.
				if (isChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
