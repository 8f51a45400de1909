/*
 * Shows one audio playlist as a scrolling list with a play bar, and drives playback through a
 * bound AudioService that may already be playing this or another playlist. The playlist comes
 * straight from string-array resources, or, when Playlist.isExpandable says those resources need
 * expanding, from Audio587853_PlaylistManager. That manager is asked to load, expand and save the
 * playlist, and it answers with local broadcasts that PlaylistManagerReceiver handles. Playback
 * state flows back through the service connection and AudioServiceReceiver broadcasts, and many UI
 * updates are gated by isPlayingThisPlaylist. Context menu entries lead to track info dialogs
 * filled by background metadata tasks, a ringtone chain of write-settings and storage permissions,
 * sharing and cache actions. Shuffle and repeat modes persist in shared preferences, and dialog
 * and status state survive recreation through the saved bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * The activity implements the list's click and context-menu callbacks itself, which is why
 * refreshList passes this activity twice to the AudioListAdapter constructor.
 */
public class Audio587853 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them. They share numeric values with the permission request codes below, but the
     * two sets are used in separate calls.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * These three values serve as context menu group ids in onTrackContextMenu, as
     * pendingPermissionType, and as runtime permission request codes answered in
     * onRequestPermissionsResult. All three uses must change together.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Key in the activity's own preferences from getPreferences, holding the first fully visible
     * list row.
     */
    private static final String LISTINDEX = "listIndex";
    /**
     * The bundle keys from here to STATUS_TEXT carry dialog, metadata and status state across
     * recreation. Each is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Cache file specific to this activity, which the cache service merges into the shared cache
     * file and deletes on every connection.
     */
    private static final String CACHE_FILENAME = "Audio587853_cache.dat";
    /**
     * File the playlist manager loads this activity's playlist from and saves it to.
     */
    private static final String PLAYLIST_FILENAME = "Audio587853_playlist.json";

    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar background colour from onToolbarSwatchReady, also painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text last set as the track title. It is compared against the no_track string to decide
     * whether a fresh service title may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Service taken from the binder. It stays set after onServiceDisconnected and is set to null
     * only in onDestroy, so audioServiceBound is what tells whether the connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled in onStop. When it finishes uncancelled, it redraws the list if any cache entry
     * changed.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog. It is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. The metadata listeners or setShoutcastTrackInfo fill
     * them before showDialog, and they are saved and restored with the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded. It is set before the loading dialog is shown and cleared
     * once a result or a failure arrives.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task, cancelled by the loading dialog's cancel listener and in onDestroy.
     */
    MetadataTask infoLoadTask;
    volatile String lastFailedUrl;
    /**
     * True when the track resources need expansion by the playlist manager. It enables loading in
     * onCreate and onRestart, saving in onStop, and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; refreshList or
     * onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until the menu is created, or when
     * onCreateOptionsMenu removes the action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it and the bundle preserves it.
     */
    private boolean progressRefreshPending;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track info dialog should be showing. The dialog's OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this activity. It may be a different object from the service's playlist;
     * the two are matched with isSamePlaylist.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in share text; it stays -1 until onCreate picks the
     * default.
     */
    int appNameId = -1;
    /**
     * Ringtone request waiting on permissions. The type is one of the PERMISSION_REQUEST_* values
     * and the track is a playlist index; both are -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xdfffffff keeps the RGB white and lowers alpha
     * from 0xFF to 0xDF. applyIconColor replaces both colours once the theme is known.
     */
    private int activeIconColor = Color.WHITE & 0xdfffffff;
    private int inactiveIconColor = Color.WHITE & 0xdfffffff;
    private boolean audioServiceBound = false;
    /**
     * True from a bindService call onward, so onStart does not bind twice and onStop still unbinds
     * a pending connection.
     */
    private boolean audioServiceStarting = false;
    /**
     * Switches for the context menu entries and the share action. All four start enabled and are
     * only read in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility that the blinker runnable applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * played once the playlist and the service are both ready.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Completes the bind started in onStart or playTrack, and reconciles this activity's playlist
     * with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is this app's LocalBinder holding a reference to the service; the checks
            // that follow allow for a null result from get().
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updateSeekBar();
            // A paused service on this playlist restarts the blinking time display right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.State.Paused)
                startBlinking();
            // If the service already holds a non-empty list that isSamePlaylist with this one, the
            // activity adopts the service's object, so both share current index and state. If the
            // service has no list or an empty one, it receives this activity's list. A service
            // holding a different playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The service's start index and auto start are cleared together with the
                        // handover, as in playTrack.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Pending auto play is honoured here when refreshList could not act because the
                // service was not yet connected. An explicit track takes precedence over the
                // track-0 request.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Each connect makes the shared cache file current and merges this activity's own file
            // into it, which is then deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The controller belongs to the lost connection, so it is dropped.
            cacheController = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility;
                // Because blinkVisible starts false, the first tick hides the text, and each tick
                // flips the flag for the next one.
                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                } else
                {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time every second while the service plays. It stops
     * rescheduling itself as soon as isPlaying is false, and updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet. The bar then receives -1 and the
                    // text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for a track: the title, then any of artist, album and year in
     * parentheses separated by commas, then the uri when showsUrl is true. Without a title, the
     * line is the uri alone. For title T, artist A and year Y the line is T (A, Y). The result is
     * always wrapped in the listening_to string, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // With showsUrl, a space separates the title from the uri; the title is non-empty
                // on this path.
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, reached once write-settings access is available. It
     * stores the request in the pending fields, then either asks for WRITE_EXTERNAL_STORAGE with
     * the request code equal to type, or, when that is already granted, sets the sound at once and
     * clears the pending fields. A declined or cancelled rationale dialog clears them too.
     */
    private void requestStoragePermissionForRingtone(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user confirms first, and OK
            // issues the same permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType was set to type above, so the request code
                            // still names the sound type for onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audio587853.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            return;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which reads pendingPermissionTrack
            // to find the track.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Maps the group code to the RingtoneManager type; an unknown type sets nothing but still
        // clears the pending fields.
        switch (type)
        {
        case PERMISSION_REQUEST_RINGTONE:
            setRingtone(track, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_ALARM:
            setRingtone(track, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, with maxAge sent as MAX_AGE_MILLISECS.
     * Callers pass DateUtils.DAY_IN_MILLIS or 0. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.torbeto.cakmad.Audio587853.PlaylistManager.action.LOAD", null, this,
                Audio587853_PlaylistManager.class);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. A real result puts its description under the
     * title after a blank line and builds a five-line block: online or offline (non-zero
     * streamStatus means online), current and unique listeners, peak, maximum and bitrate. A null
     * or empty result leaves only the title. Artist, album and year are always cleared.
     */
    private void setShoutcastTrackInfo(AudioItem item, Result result)
    {
        String shoutcast;
        // Compared by reference with Result.empty(), the same marker the Shoutcast listener
        // checks.
        if (result != null && result != Result.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0
                    ? item.title + separator + separator + result.getDescription() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a Shoutcast lookup. It clears the task and the pending item at once, then, on the UI
     * thread, swaps the loading dialog for the info dialog with a scroll offset of 0.
     */
    void showShoutcastInfo(final AudioItem item, final Result result)
    {
        infoLoadTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setShoutcastTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, and SHUFFLE keeps the current
     * drawable in the active colour. Any other mode falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the button,
     * stores the mode, and shows message if it is non-empty. Turning shuffle on reshuffles the
     * local list. The service list is reshuffled too, unless isIdenticalTo reports that it matches
     * the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The mode is stored as its enum name, and getSavedShuffleMode reads it back with
                // valueOf. Renaming a constant breaks values that are already saved.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, then to the local playlist, the indicator and the
     * REPEAT_MODE preference that getSavedRepeatMode reads. The message is toasted only when
     * non-empty, so menu callers passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument:
     * BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel. Back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause. Pause appears only when playing is true and the service holds
     * this playlist, so another playlist playing leaves the play button here. Both buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service resolves for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * lastFailedUrl holds the last stream URL whose Shoutcast lookup came back empty, and that URL
     * is not queried again. The value survives recreation through the saved state. A null url is
     * never fetched.
     */
    private boolean shouldFetchMetadata(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * First step of the ringtone chain on Android M and later, where changing system sounds needs
     * write-settings access. It stores the pending request, asks for confirmation, and on OK opens
     * the system screen. The outcome returns through onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST; Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:com.torbeto.cakmad"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    return;
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing.
    private void mergePlaylistFromManager(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetState();
                // When the service list is equivalent to the local one, the new list is handed
                // over without repositioning; only the playback state is copied.
                if (!servicePlaylist.isEquivalent(playlist))
                {
                    // A different playlist in the service is left untouched, because the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the current item is searched in the new
                    // list by equality and then by uri id, which gives -1 when it is absent.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfId(current.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Carries the service's playback state over, so the new list reports the same
                // playing or paused status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the active colour: the colour passed in, or for -1 the toolbar theme's primary text
     * colour. The inactive colour comes from the theme's secondary text colour, or equals the
     * active one. Play, pause, prev, next, title and times take the active colour; shuffle and
     * repeat start inactive until the indicator updates repaint them. With -1 and no toolbar
     * theme, the previous active colour stays.
     */
    private void applyIconColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, themeId));
                activeIconColor = color;
            }
        } else
        {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), activeIconColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeIconColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeIconColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeIconColor);
    }

    /**
     * Final step of the ringtone chain. The checks run in order: mounted external storage, a
     * playlist, an item at index, not a live stream, and telephony when setting a ringtone; each
     * failure shows a long toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torbeto.cakmad.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torbeto.cakmad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torbeto.cakmad.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts the track at index through the service. The local cursor moves even when nothing
     * plays; playback needs an adapter item at index and a service reference. The whole local
     * playlist is handed to the service before the play intent carries TRACK_INDEX.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // When the connection is not live, binding with the same play intent reconnects, and
            // onServiceConnected refreshes the seek bar in place of the call below.
            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is set even when no title view exists yet, so the text is still saved and
     * available for comparison.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays, with
     * the effective shuffle and repeat modes, this class name as playlist id, and a save
     * afterwards. The expander is registered as the manager's current playlist before the EXPAND
     * intent goes out. The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or
     * onStop hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torbeto.cakmad.Audio587853.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio587853_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same storage key as the playlist built directly from resources in onCreate.
        builder.storageKey = "Audio587853/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = getClass().getName();
        Audio587853_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587853_track_files);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio587853_track_titles);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio587853_track_descriptions);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio587853_track_types);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. When the
     * service is connected, it then handles a pending auto play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587853));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on another
                // playlist; a playing service, or one paused on this playlist, is not interrupted.
                // The request is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            } else
            {
                if (!autoPlayPending)
                    return;
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // The file name is not specific to this activity, so shuffle and repeat modes are shared
        // with any other code using the same name.
        return getSharedPreferences("com.torbeto.cakmad.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored. The playlist, service and OFF
     * fallbacks therefore apply only when it returns null, which it does only without a
     * preferences object.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getDefaultRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getDefaultShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the position that saveListPosition stored in this activity's own preferences, or 0
     * when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt(LISTINDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Runs in onPause and before a refresh. A result of -1 from
     * findFirstCompletelyVisibleItemPosition means no row is fully visible, and it is stored as 0.
     * When a playlist exists, its playback state and current track are written alongside.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LISTINDEX, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the bar to 0 and the elapsed time to 0:00, looking the bar up if it is not cached;
     * the total time is left as it is.
     */
    private void clearSeekDisplay()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Gate used by the play bar, the seek bar and the service broadcasts. It is true only when
     * both exist and the service's playlist isSamePlaylist with this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no per-app write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // An unavailable TelephonyManager counts as telephony. Phone type PHONE_TYPE_NONE
        // means no voice radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.startBlink();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with a spinner. If the menu is not built yet, the request is
     * stored in progressRefreshPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else
        {
            pending = true;
        }
        progressRefreshPending = pending;
    }

    /**
     * Restores the refresh icon and drops any stored spinner request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressRefreshPending = false;
    }

    /**
     * Syncs the whole play bar with the service. When the service holds this playlist, the bar is
     * enabled; with a current track it gets the duration as maximum, the position and times (0:00
     * for -1), and the one-second updater while playing. Otherwise the bar is disabled and reset,
     * the title becomes no_track, blinking stops and the list is redrawn.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is no cached title
                    // view, no status yet, or the status is the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // Each call sets a fresh listener. A drag seeks only while the service holds this
                // playlist, but the elapsed time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers this playlist as the manager's current one, then asks for a SAVE to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.torbeto.cakmad.Audio587853.PlaylistManager.action.SAVE", null, this,
                Audio587853_PlaylistManager.class);
        intent.putExtra("com.torbeto.cakmad.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio587853_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Repaints both indicators from the effective modes, with the saved preferences taking
     * priority.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Needs the current-time view. Once the blinker stops, the text is made visible again, so it
     * is not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stopBlink();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid position. Each item's id is the track position, and
     * its group selects the action in onContextItemSelected: 6 for track info, 1 to 3 for
     * ringtone, notification and alarm sounds, and 4 for sharing. The ringtone entry also requires
     * telephony, matching the check in setRingtone.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                // Without an item there is no info entry, and a generic header is used.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(PERMISSION_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio587853_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen, if access is now granted and a request is pending,
     * the chain continues to the storage step. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStoragePermissionForRingtone(pendingPermissionType, pendingPermissionTrack);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the play bar buttons; the prev, next, shuffle and repeat branches work even before
     * the service is connected.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        Intent intent;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the local playlist to the service and starts at its current index, or
                // at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torbeto.cakmad.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev)
        {
            // With this playlist in the service, prev and next go through the service. Otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode, not on
            // how the button looks.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            switch (getEffectiveRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Dispatches on the item's group, with the item id taken as the track index. An id of -1
     * carries no track position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Group 6 only opens the loading dialog; onPrepareDialog then launches the metadata task
        // for pendingInfoItem.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    pendingInfoItem = item;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        }
        switch (groupId)
        {
        // The ringtone-type groups start the permission chain at the write-settings step when that
        // access is missing, and at the storage step otherwise.
        case PERMISSION_REQUEST_RINGTONE:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    requestStoragePermissionForRingtone(PERMISSION_REQUEST_RINGTONE, trackIndex);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
            }
            break;

        case PERMISSION_REQUEST_NOTIFICATION:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    requestStoragePermissionForRingtone(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
            }
            break;

        case PERMISSION_REQUEST_ALARM:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    requestStoragePermissionForRingtone(PERMISSION_REQUEST_ALARM, trackIndex);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
            }
            break;

        // Shares the track's now-playing text as plain text, or a listening_to line with the app
        // name when that text is empty.
        case 4:
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        String nowPlayingText = buildNowPlayingText(item);
                        String shareText = nowPlayingText.length() == 0
                                ? getString(R.string.listening_to, AppNames.getAppName(this, appNameId)) : nowPlayingText;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Group 11 downloads a cacheable, non-live track and plays it when done. The play intent
        // carries the track, the playlist id, the manager action prefix and the title, plus a
        // PendingIntent that reloads PLAYLIST_FILENAME through the manager.
        case 11:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isCacheable() && !item.source.isLive())
                {
                    // Each PendingIntent gets its own request code. PendingIntents whose intents
                    // differ only in extras match when their request codes are equal, and flag 0
                    // would then return the earlier one with its old extras.
                    int requestCode = DownloadRequestCodes.nextRequestCode();
                    String title = item.title;
                    Intent playIntent = new Intent("com.torbeto.cakmad.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.torbeto.cakmad.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.torbeto.cakmad.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        playIntent.putExtra("com.torbeto.cakmad.extra.PLAYLIST_ID", playlist.playlistId);
                    playIntent.putExtra("com.torbeto.cakmad.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio587853_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.torbeto.cakmad.extra.TITLE", title);
                    Intent loadIntent = Audio587853_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.torbeto.cakmad.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, DownloadRequestCodes.nextRequestCode(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null)
                    {
                        // A bound cache service takes the download directly; otherwise the same
                        // request reaches it as a DOWNLOAD intent with the auto-play extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.torbeto.cakmad.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torbeto.cakmad.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.torbeto.cakmad.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.torbeto.cakmad.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Group 12 downloads without auto play, again either directly or by intent.
        case 12:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isCacheable() && !item.source.isLive())
                {
                    if (audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.torbeto.cakmad.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.torbeto.cakmad.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.torbeto.cakmad.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.download(item.uri);
                    }
                }
            }
            break;

        // Group 13 cancels a download, and only with a bound cache service.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                    audioCacheService.cancelDownload(item.uri);
            }
            break;

        // Groups 14 and 15 both play the track through playTrack.
        case 14:
        case 15:
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Groups 16 and 17 pause and stop, but only when the service holds this playlist and the
        // track is selectable.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(trackIndex))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(trackIndex))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            if (audioService != null && playlist != null)
            {
                // Group 18 rewinds to 0 when this playlist is in the service, and resets the
                // cached size of the item at trackIndex to 0. The list is redrawn only when one of
                // these happened.
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getTrackId(trackIndex), 0);
                    changed = true;
                } else if (audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getTrackId(trackIndex), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Group 19 removes the track's cached entry, directly or through a DELETE intent.
        case 19:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.torbeto.cakmad.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.torbeto.cakmad.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    } else
                    {
                        audioCacheService.deleteItem(item.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the play bar and the list, restores saved dialog and status state, and obtains the
     * playlist. An expandable playlist is loaded through the manager, other playlists are built
     * straight from resources, and a job the manager already runs is left to finish.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587853_activity_title);
        // Inflates the music controls into the stub, and hides the stub if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The list and its layout manager must exist before refreshList or restoreListPosition run
        // further down.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppNames.getDefaultNameId(this);
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // Info state counts as being restored if the dialog was showing or a metadata load was
            // in flight.
            restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = bundle.getString(LAST_BAD_HTML);
            pendingInfoItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressRefreshPending = bundle.getBoolean(START_PROGRESS_WHEN_READY);
            refreshActionNeeded = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack picks a track to start once the playlist and the service are ready; it
            // is -1 when absent.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is made here.
        if (!Audio587853_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587853_track_types,
                    R.array.Audio587853_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // While the info dialog is being restored, the load passes a max age of 0.
                // Otherwise it passes DateUtils.DAY_IN_MILLIS.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else
            {
                // A playlist that does not need expanding is built synchronously here, with the
                // same storage key, modes and id that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio587853/playlist_2";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio587853_track_files,
                        R.array.Audio587853_track_titles,
                        R.array.Audio587853_track_descriptions,
                        R.array.Audio587853_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else
        {
            // After recreation these flags come from the bundle; on a fresh start they are
            // computed here.
            if (bundle == null)
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio587853_track_types,
                        R.array.Audio587853_track_files);
            if (Audio587853_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 derives the icon colours from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyIconColor(-1);
    }

    /**
     * Creates the two managed dialogs; their content is set in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Inflated with a null parent because the AlertDialog supplies the container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface di, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface di)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_TRACK_INFO_LOADING:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling while a task runs stops the task and removes the dialog, so the next
            // request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface di)
                {
                    if (infoLoadTask != null)
                    {
                        infoLoadTask.cancel(true);
                        infoLoadTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Keeps the share action on the toolbar when it is enabled. The refresh action is kept only
     * when refreshActionNeeded, and a spinner requested before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshPending)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata load and drops the references to the pending item and the service.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled to false fall through to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        // goto_current_track always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Refresh saves the scroll position first, then re-expands the playlist from its
            // resources.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat choices need a playlist; without one they are passed on to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Share prefers the service's current track: listening_to with its title, unless that is
        // the no_track text, plus its uri when showsUrl is true. Otherwise it uses the local
        // current item. With no text at all, it sends listening_to with the app name.
        case R.id.share:
        {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.showsUrl())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppNames.getAppName(this, appNameId)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        // These apply the mode but return false, so the superclass also sees the selection.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position so that restoreListPosition can bring it back later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it fills the views from the trackInfo
     * fields; for the loading dialog it starts the metadata task whose listener replaces that
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below shows its heading, divider line and text when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it applies after the dialog content has
                            // been laid out. It is restored only when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING)
        {
            // The task depends on the source: live streams get a Shoutcast lookup, assets are read
            // from the APK through a file descriptor, and every other item is read from its uri.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A stream whose last lookup came back empty skips the network and shows the
                    // basic info at once.
                    if (shouldFetchMetadata(item.uri))
                    {
                        ShoutcastMetadataTask.Listener shoutcastListener = new ShoutcastMetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(Result result)
                            {
                                // An empty or null result marks the url, so later info requests
                                // for it skip the lookup.
                                if (result == null || result == Result.empty())
                                    lastFailedUrl = item.uri;
                                showShoutcastInfo(item, result);
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                        infoLoadTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showShoutcastInfo(item, Result.empty());
                    return;
                }
                // Shared by the asset and url tasks. The tag title is used only when it is
                // non-empty, and the playlist title otherwise.
                MetadataTask.Listener tagListener = new MetadataTask.Listener()
                {
                    @Override
                    public void onMetadataLoaded(final String title, final String album, final String artist,
                            final String year)
                    {
                        infoLoadTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    infoLoadTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets sit under the playlist folder when one is set: folder a and uri
                        // b.mp3 give the path a/b.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        // An asset that cannot be opened still shows the dialog, with only the
                        // playlist title and description.
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(tagListener);
                infoLoadTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // Without a pending item, the loading dialog is simply closed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone types set in requestStoragePermissionForRingtone, and a
     * grant finishes with setRingtone on the pending track. The pending fields are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_REQUEST_RINGTONE:
            // An empty grantResults array means the request was interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return after onStop, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED re-expands, and SAVED reloads with a one-day max age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio587853_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything that onCreate reads back. The info dialog's scroll offset is read from the
     * live view only while the dialog shows; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null)
            bundle.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        bundle.putString(LAST_BAD_HTML, lastFailedUrl);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY, progressRefreshPending);
        bundle.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless it is bound or binding, registers each of the three local
     * receivers once, and syncs the play bar. onStop undoes the binding and the registrations.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceStarting)
        {
            audioServiceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed for this bind.
            Intent intent = new Intent("com.torbeto.cakmad.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torbeto.cakmad.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torbeto.cakmad.broadcast.STATE_CHANGED");
            filter.addAction("com.torbeto.cakmad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torbeto.cakmad.broadcast.POSITION_CHANGED");
            filter.addAction("com.torbeto.cakmad.broadcast.TRACK_CHANGED");
            filter.addAction("com.torbeto.cakmad.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torbeto.cakmad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torbeto.cakmad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds and unregisters the receivers. Each receiver field is nulled so that
     * onStart registers a fresh one. The cached seek bar and title views are dropped, so the next
     * use looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio587853_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only while bound or binding avoids the IllegalArgumentException thrown for a
        // connection that is not registered.
        if (audioServiceBound || audioServiceStarting)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no colour. The icon colour goes to applyIconColor, where -1 selects
     * the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyIconColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles replies from Audio587853_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist with the effective modes; LOADED also saves it and syncs the play
     * bar, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded)
            {
                // Decided against the old playlist before it is replaced: the service gets the new
                // list only if it is connected and holds either no playlist or this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio587853_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The manager's object becomes the local playlist directly, with the saved
                    // modes overriding the ones it carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylistFromManager may already hand the list to the service with the
                    // playing track kept; the setPlaylist below repeats the handover when
                    // updateService is true.
                    mergePlaylistFromManager(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.State.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio587853_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistFromManager(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torbeto.cakmad.Audio587853.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.torbeto.cakmad.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service broadcasts in the play bar, but only while the service holds this playlist.
     * Broadcasts that arrive while it holds another playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.torbeto.cakmad.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.torbeto.cakmad.extra.STATE");
                // STATE holds an AudioService.State name, and valueOf throws for an unknown name.
                switch (AudioService.State.valueOf(stateName))
                {
                // Preparing shows the pause button before the audio starts, and resets the
                // position to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Stopped clears the title to an empty string, unless it already reads no_track.
                case Stopped:
                    clearSeekDisplay();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws the list, so the rows can follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Positions update only a seek bar that updateSeekBar has already cached.
            if ("com.torbeto.cakmad.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.torbeto.cakmad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // An empty text becomes no_track. A non-empty one is blanked when the service is
            // stopped and the title is not no_track, keeping the stopped look.
            if ("com.torbeto.cakmad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.torbeto.cakmad.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // An error message replaces the track title.
            if (!"com.torbeto.cakmad.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torbeto.cakmad.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.torbeto.cakmad.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of every track in line with the stored files and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read from the background thread.
         */
        Audio587853 activity;

        /**
         * Walks the playlist once, stopping early when cancelled, and returns whether any cache
         * entry changed. With a connected audio service it also mirrors the current track's state;
         * without one it only reconciles the flags. The result stays false when there is no
         * playlist or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // The network state is read once for the whole pass.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean downloadsAllowed = NetworkUtils.isCellularAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.emptyItem(), so no track of this list counts as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry stays flagged only on Wi-Fi with its cached file
                                // present; otherwise it gets setItemFlag(false).
                                if (cacheItem.flagged)
                                {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                // The status read before the changes above decides the next step.
                                // QUEUED remote, non-live items are queued again when
                                // isCellularAllowed() is true. PLAYING or STREAMING entries that
                                // are not the current track of this playlist become STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (downloadsAllowed && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the track that the service is playing from this playlist, the
                            // entry mirrors the player: STREAMING or PLAYING while playing, and
                            // PAUSED while paused. In any other state the entry is left alone.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else
                                    {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the flag rules apply. A flagged entry keeps
                    // its flag on Wi-Fi with its file present and loses it otherwise. An unflagged
                    // DOWNLOADED entry gains the flag under the same test, or drops back to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < count && !isCancelled(); k++)
                    {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged)
                                {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
