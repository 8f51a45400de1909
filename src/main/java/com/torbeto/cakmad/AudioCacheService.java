/*
 * Keeps a cache of downloaded audio files, one cache map per cache file name, and hands the actual
 * work to four helper services: FileDownloader fetches files, AudioCacheSaver writes a map,
 * AudioCacheLoader reads one, and AudioCacheUpdater records a finished download in a cache that is
 * not the current one. Requests arrive as start intents handled in onStartCommand or as
 * AudioCacheController calls made through the LocalBinder. Each helper reports back through
 * LocalBroadcastManager to one of four inner receivers, which update currentMap and re-broadcast
 * the outcome under this service's own actions. Maps live in a static registry keyed by file name,
 * so a map outlives a switch to another file and the destruction of this service within the same
 * process. A counter of active downloads keeps the service in the foreground with a single
 * progress notification. When that counter reaches zero, the cache is saved if a status changed
 * after the last completed save.
 */
package com.torbeto.cakmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code AudioCacheService} downloads and caches audio files.
 * Call {@code startService} with an {@link AudioCacheService#ACTION_DOWNLOAD ACTION_DOWNLOAD} intent to download a file.
 * The following extras are read for download actions:
 * <ul>
 * <li>{@link AudioCacheService#EXTRA_FROM_URI AudioCacheService.EXTRA_FROM_URI}: Indicates the source URI of the file to download.</li>
 * <li>{@link AudioCacheService#EXTRA_OVERWRITE AudioCacheService.EXTRA_OVERWRITE}: Indicates whether to download the file again if it is already cached or not.</li>
 * <li>{@link AudioCacheService#EXTRA_AUTOPLAY AudioCacheService.EXTRA_AUTOPLAY}: Set to true to send the autoplay intent once the download has finished.</li>
 * <li>{@link AudioCacheService#EXTRA_AUTOPLAY_INTENT AudioCacheService.EXTRA_AUTOPLAY_INTENT}: The {@link android.app.PendingIntent} to send once the download has finished.</li>
 * </ul>
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the private SharedPreferences file that holds the not-found marks; each mark's key
     * is NOT_FOUND_KEY followed by the cache file name, so "old.cache" is stored under
     * "notfound_old.cache".
     */
    private static final String NOT_FOUND_PREFS = "AudioCacheService";
    private static final String NOT_FOUND_KEY = "notfound_";

    /**
     * The default capacity of a new cache map.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Extra key for a cache file name.
     */
    private static final String EXTRA_FILENAME = "com.torbeto.cakmad.extra.FILENAME";
    /**
     * Extra keys put into and read from the intents exchanged with FileDownloader,
     * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and from the broadcasts this
     * service sends, so the same key names appear on both sides of each exchange.
     */
    private static final String EXTRA_FILE = "com.torbeto.cakmad.extra.FILE";
    private static final String EXTRA_FROM_URI = "com.torbeto.cakmad.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.torbeto.cakmad.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.torbeto.cakmad.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.torbeto.cakmad.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.torbeto.cakmad.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATUS = "com.torbeto.cakmad.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.torbeto.cakmad.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torbeto.cakmad.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.torbeto.cakmad.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.torbeto.cakmad.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torbeto.cakmad.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.torbeto.cakmad.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.torbeto.cakmad.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_KEY = "com.torbeto.cakmad.extra.KEY";
    private static final String EXTRA_PATH = "com.torbeto.cakmad.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.torbeto.cakmad.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.torbeto.cakmad.extra.TOTAL_BYTES";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing, and an
     * action not listed here is ignored.
     */
    private static final String ACTION_START = "com.torbeto.cakmad.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.torbeto.cakmad.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.torbeto.cakmad.AudioCache.action.DELETE";
    private static final String ACTION_SAVE_CACHE = "com.torbeto.cakmad.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.torbeto.cakmad.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.torbeto.cakmad.AudioCache.action.SET_ITEM";
    /**
     * Broadcast actions this service sends to its own listeners; STATUS_CHANGE comes from
     * statusChangeListener, and the others come from the broadcast helpers and the receivers.
     */
    private static final String ACTION_STATUS_CHANGE = "com.torbeto.cakmad.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = "com.torbeto.cakmad.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.torbeto.cakmad.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.torbeto.cakmad.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.torbeto.cakmad.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.torbeto.cakmad.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.torbeto.cakmad.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.torbeto.cakmad.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.torbeto.cakmad.AudioCache.broadcast.DELETED";

    /**
     * CANCEL is sent to FileDownloader by cancelDownload; the four broadcasts are those
     * FileDownloaderReceiver is registered for in onCreate.
     */
    private static final String ACTION_CANCEL_DOWNLOAD = "com.torbeto.cakmad.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = "com.torbeto.cakmad.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.torbeto.cakmad.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.torbeto.cakmad.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.torbeto.cakmad.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.torbeto.cakmad.FileDownloader.broadcast.ERROR";

    /**
     * Outcomes of a save started by startSave, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_SAVED = "com.torbeto.cakmad.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.torbeto.cakmad.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.torbeto.cakmad.AudioCacheSaver.broadcast.ERROR";

    /**
     * Outcomes of a load started by startLoader or mergeAndDelete, handled by
     * AudioCacheLoaderReceiver.
     */
    private static final String LOADER_LOADED = "com.torbeto.cakmad.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.torbeto.cakmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.torbeto.cakmad.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.torbeto.cakmad.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED is the action sent to AudioCacheUpdater when a download finishes for a cache
     * other than the current one; the three broadcasts are its outcomes, handled by
     * AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_SET_DOWNLOADED = "com.torbeto.cakmad.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.torbeto.cakmad.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.torbeto.cakmad.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.torbeto.cakmad.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Source URIs of downloads this service queued or saw start, used so the same URI is not
     * queued twice. The set is created lazily and reset to null once it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. startForegroundWith raises it
     * once per queued download, and releaseActiveDownload lowers it and clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Registry shared by every instance of the service and created on first registration; it is
     * never cleared here, so maps stay registered after onDestroy.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Name of the cache file currentMap belongs to; an empty string means no file has been chosen
     * yet, and saveIfChanged then does nothing because startSave ignores empty names.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty. startSave refuses a second save of this name, and the
     * saver receiver acts only on results for it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. startLoader refuses to start the same load twice, and
     * cancel and error results are matched against it.
     */
    private String loadingFileName;
    /**
     * When non-empty, each save outcome (saved, cancelled or error) starts a load for this name
     * and clears it; startLoader also clears it when it starts that same load.
     */
    private String queuedFileName = "";

    /**
     * The time in milliseconds that the cache was last modified.
     */
    private long lastChangeTime;
    /**
     * The time in milliseconds that the cache was last saved.
     */
    private long lastSaveTime;
    /**
     * The time in milliseconds that the save in flight was started.
     */
    private long saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created in onCreate, so any broadcast helper called before onCreate has run would find it
     * null.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service creates or adopts, so that deletes started by a map report
     * back here: a DELETED broadcast on success, or an error broadcast with a formatted message on
     * failure.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDelete(String key, String path, boolean result) {
            if (result)
            {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Optional second listener; statusChangeListener passes each change on to it, after
     * broadcasting, whenever it is non-null.
     */
    private StatusListener statusListener;

    /**
     * This initializer runs before statusChangeListener is assigned, because that field is
     * declared further down, so the listener is attached in onCreate instead; deleteCallback is
     * declared above and is already set here.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every status change on the current map lands here. It stamps lastChangeTime, which is what
     * makes hasChangedSinceSave report unsaved work, and it broadcasts the new status name with
     * the item key.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusBroadcast = new Intent();
            statusBroadcast.setAction(ACTION_STATUS_CHANGE);
            statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            statusBroadcast.putExtra(EXTRA_STATUS, status.name());
            statusBroadcast.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(statusBroadcast);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns the {@code DEFAULT_CACHE_SIZE}.
     * @return The default capacity of a new cache map.
     */
    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each queued download calls this once, and each finished, cancelled or failed download that
     * was pending calls releaseActiveDownload once. Every call reposts the same notification id,
     * so the user sees one notification however many downloads run.
     */
    private void startForegroundWith(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers an {@code AudioCacheMap} for a given file name.
     * Users should avoid using this method unless called from within an {@code AudioCacheService}
     * @param fileName      A string acting as a key to retrieve a cache map
     * @param cacheMap      The cache map being registered with this file name, or {@code null} to remove it
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, and a null map unregisters the name. The
        // ConcurrentHashMap is there because the registry is static and shared.
        if (fileName != null && fileName.length() > 0)
        {
            if (sCacheMaps == null)
                sCacheMaps = new ConcurrentHashMap<>();
            if (sCacheMaps != null)
            {
                if (cacheMap != null)
                    sCacheMaps.put(fileName, cacheMap);
                else
                    sCacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Gets the {@code AudioCacheMap} for a registered file name.
     * @param fileName          A string acting as a key to a registered cache map
     * @return the registered cache map, or {@code null} if the file name is not found
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, or when nothing has been registered yet.
        if (fileName != null && fileName.length() > 0)
        {
            if (sCacheMaps != null)
                return sCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * apply() writes asynchronously. No code here ever clears the mark.
     */
    private static void markNotFound(Context context, String fileName) {
        // Marks a cache file so that mergeAndDelete skips it later. Null or empty names are
        // ignored.
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences notFoundPrefs = context.getSharedPreferences(AudioCacheService.NOT_FOUND_PREFS, Context.MODE_PRIVATE);
            if (notFoundPrefs != null)
            {
                SharedPreferences.Editor editor = notFoundPrefs.edit();
                if (editor != null)
                {
                    String notFoundKey = AudioCacheService.NOT_FOUND_KEY + fileName;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name that was never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;

        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences notFoundPrefs = context.getSharedPreferences(AudioCacheService.NOT_FOUND_PREFS, Context.MODE_PRIVATE);
            if (notFoundPrefs != null)
            {
                String notFoundKey = AudioCacheService.NOT_FOUND_KEY + fileName;
                notFound = notFoundPrefs.getBoolean(notFoundKey, false);
            }
        }
        return notFound;
    }

    /**
     * Saves the current map under currentFileName only when a status changed or a load finished
     * after the start of the last successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave())
        {
            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Sent when startDownload finds the requested file already cached on disk, in place of any
     * downloading or downloaded broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheBroadcast = new Intent();
        alreadyInCacheBroadcast.setAction(ACTION_ALREADY_IN_CACHE);
        alreadyInCacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyInCacheBroadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(alreadyInCacheBroadcast);
    }

    private void saveCurrentFile() {
        // Register the current map under its file name, then save it:
        registerCacheMap(currentFileName, currentMap);
        // startSave also registers the map, and it does nothing if a save of this name is already
        // in flight.
        startSaveCurrent(currentFileName);
    }

    /**
     * lastSaveTime holds the start time of the last successful save, not its end. For example, a
     * save starts at 1000, a status changes at 1500 and the save completes at 2000: lastSaveTime
     * becomes 1000, which is less than 1500, so the cache still counts as changed and will be
     * saved again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification builder once and reuses it; startDownload and the progress handler
     * only change its text and progress. The channel id "audio_cache" must match the channel
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use so that an idle service holds no set at all.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void startSaveCurrent(String fileName) {
        startSave(fileName, currentMap);
    }

    /**
     * The intent carries only the file name, so the map is registered under that name first. A
     * null map, an empty name or a save of the same name already in flight skips the request.
     * saveStartTime is taken here so that a later successful save records the moment the snapshot
     * began.
     */
    @SuppressWarnings("SameParameterValue")
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            saveIntent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Loads run through a plain startService, unlike saves, which are started as foreground
     * services. The loaded result comes back as a LOADER_* broadcast handled by
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    /**
     * If no map is registered for fileName, a new empty map is registered and a load is started;
     * the old map is not merged in that case. If a map exists, its listeners are re-attached to
     * this service, and when mergeCurrent is set the current entries are merged into it.
     */
    private void switchToFile(String fileName, boolean mergeCurrent) {
        // The registry decides the case: a miss means the file has never been loaded in this
        // process, and a hit means its map is already in memory.
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null)
        {
            // The new empty map acts as a placeholder that collects status changes while the load
            // runs; it is registered at once so that getCacheMap finds it under the new name.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentMap.statusListener = statusChangeListener;
            registerCacheMap(fileName, currentMap);
            // Load the cache for this file:
            startLoader(fileName);
        }
        else
        {
            // The listeners are re-attached because onDestroy detaches them from currentMap, and a
            // map left in the registry may still carry listeners from an earlier instance of this
            // service.
            newMap.deleteListener = deleteCallback;
            newMap.statusListener = statusChangeListener;
            // Merging is skipped when the registered map is currentMap itself, which avoids
            // merging a map into itself.
            if (mergeCurrent && currentMap != null && newMap != currentMap)
            {
                newMap.merge(currentMap);
            }
            currentMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * Announces a finished download with its source URI and local path; called both for the
     * current map and for downloads completed through the updater.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent downloadBroadcast = new Intent();
        downloadBroadcast.setAction(BROADCAST_DOWNLOADED);
        downloadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        downloadBroadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(downloadBroadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction(BROADCAST_LOADED);
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(loadedBroadcast);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when no message or key is available, for
     * example after a failed save or load.
     */
    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction(BROADCAST_CANCELLED);
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(cancelledBroadcast);
    }

    /**
     * Error tied to a key; EXTRA_FILE carries the source URI or map key, and the message comes
     * from the downloader or from a string resource.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorBroadcast.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadBroadcast = new Intent();
        downloadBroadcast.setAction(BROADCAST_DOWNLOADING);
        downloadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        downloadBroadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadBroadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deleteBroadcast = new Intent();
        deleteBroadcast.setAction(BROADCAST_DELETED);
        deleteBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deleteBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        deleteBroadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(deleteBroadcast);
    }

    /**
     * Null-safe check: returns false when the set has not been created or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    // AudioCacheController methods:
    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        // Each controller setter silently does nothing once onDestroy has set currentMap to null.
        if (currentMap != null)
            currentMap.setDownloaded(key, downloaded);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    @Override
    public final void setItemSize(String key, int fileSize) {
        if (currentMap != null)
            currentMap.setSize(key, fileSize);
    }

    @Override
    public final void setItemSizeAndStatus(String key, int fileSize, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setSizeAndStatus(key, fileSize, status);
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;
        if (isPendingDownload(fromUri))
        {
            started = true;
        }
        else
        {
            // The notification is built before the checks below, so it is ready for
            // startForegroundWith but goes unused when no download is queued.
            Notification n = getNotificationBuilder()
                    .setContentText("")
                    .build();


            if (currentMap != null && fromUri != null && fromUri.length() > 0)
            {
                File toPathFile;
                // If keeping the existing cached file, mark it as ready:
                if (!overwrite && currentMap.isDownloaded(fromUri))
                {
                    // Example: download(uri) with the item flagged as downloaded and its file
                    // present sets READY, sends ALREADY_IN_CACHE and returns true without entering
                    // the foreground. If the file has gone, started stays false and the download
                    // is queued again below.
                    String toPath = currentMap.getFilePath(fromUri);
                    toPathFile = new File(toPath);
                    if (toPathFile.exists())
                    {
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        started = true;
                    }
                }
                // We will overwrite the existing cached file, or the cached file does not already exist:
                if (!started)
                {
                    if (NetworkUtils.isAvailable())
                    {
                        // Update the status in the cache, so we can tell the download has been queued:
                        currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // If the audio directory is missing, create it so we can download into it:
                        // The result of mkdirs is ignored. It also returns false when the
                        // directory already exists.
                        new File(currentMap.getDirectory()).mkdirs();
                        // A fresh path is generated and stored before the intent is built, so the
                        // intent's TO_PATH is the path just stored in the map.
                        String toPath = currentMap.generateFilePath(fromUri);
                        currentMap.setFilePath(fromUri, toPath);
                        // Actually queue the download:
                        Intent queueDownload = new Intent(this, FileDownloader.class);
                        queueDownload.putExtra(EXTRA_FROM_URI, fromUri);
                        queueDownload.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(fromUri));
                        queueDownload.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        queueDownload.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // The current cache file name travels with the download, so the receiver
                        // can tell whether the result still belongs to currentMap after a file
                        // switch.
                        queueDownload.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        queueDownload.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            queueDownload.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // The downloader is always told not to overwrite; the caller's overwrite
                        // flag only decides whether the cached-file shortcut above is skipped.
                        queueDownload.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        queueDownload.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                        // Entering the foreground comes before starting the downloader, and the
                        // URI is added to the pending set last, so a repeated request for the same
                        // URI returns at the first check without raising activeDownloads a second
                        // time.
                        startForegroundWith(n);
                        startService(queueDownload);
                        addPendingDownload(fromUri);
                        started = true;
                    }
                }
            }
        }
        return started;
    }

    /**
     * Convenience form: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled; for other states nothing is sent. The
        // outcome comes back as DOWNLOADER_CANCELLED, and that is where the pending entry and the
        // foreground count are released.
        if (currentMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = currentMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent cancelDownload = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
                cancelDownload.putExtra(EXTRA_FROM_URI, fromUri);
                cancelDownload.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelDownload.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelDownload);
            }
        }
    }

    @Override
    public final boolean deleteItem(String fromUri) {
        boolean started = false;
        // Returns true whenever the item is flagged as downloaded, even if its path is empty and
        // nothing is deleted; otherwise it returns false.
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && currentMap.isDownloaded(fromUri))
        {
            started = true;
            final String toPath = currentMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0)
            {
                File file = new File(toPath);
                if (file.exists())
                {
                    // The file is deleted on a background task, so the item keeps its downloaded
                    // flag until the callback runs; on success the flags are reset and DELETED is
                    // broadcast, and on failure an error message naming the path is broadcast.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result)
                            {
                                currentMap.setDownloaded(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                }
                else
                {
                    // The file is already gone, so only the flags are reset, synchronously and
                    // without any broadcast.
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
        }
        return started;
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (currentMap != null)
            item = currentMap.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean has = false;
        if (currentMap != null)
            has = currentMap.hasItem(key);
        return has;
    }

    @Override
    public final boolean isDownloaded(String key) {
        boolean downloaded = false;
        if (currentMap != null)
            downloaded = currentMap.isDownloaded(key);
        return downloaded;
    }

    @Override
    public final String getFilePath(String key) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getFilePath(key);
        return path;
    }

    @Override
    public final String getTempPath(String key) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getTempPath(key);
        return path;
    }

    public final String getCacheDirectory() {
        String dirPath = "";
        if (currentMap != null)
            dirPath = currentMap.getDirectory();
        return dirPath;
    }

    @Override
    public final void setCurrentFile(String fileName) {
        // Three cases. The same name returns at once. With no current name, the map gathered so
        // far is merged into the target, so entries added before any file was chosen are kept.
        // With a different current name, the old map is registered and saved, then the new file is
        // switched in without merging. Example: current "a" and setCurrentFile("b") saves "a",
        // then loads "b" unless "b" is already registered.
        if (fileName.length() > 0)
        {
            if (currentMap != null)
            {
                // No need to do anything if the file should already be loaded in this cache.
                if (fileName.equals(currentFileName))
                {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchToFile(fileName, true);
                    return;
                }
                saveCurrentFile();
            }
            // This is also reached when currentMap is null, after onDestroy, and then nothing is
            // saved before switching.
            switchToFile(fileName, false);
        }
    }

    public final void mergeAndDelete(String filename) {
        // Skipped for names already marked not found and for the current file; the merge itself
        // takes place when AudioCacheLoaderReceiver receives LOADED with the merge flag.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName))
        {
            Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
            mergeIntent.putExtra(EXTRA_FILENAME, filename);
            mergeIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(mergeIntent);
        }
    }
    // End of AudioCacheController methods.

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils is initialised here because startDownload asks it whether the network is
        // available.
        NetworkUtils.init(this);
        // Create the local broadcast manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Get a notification manager for use later.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // If we need to create a notification channel, now's the time to do so:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one the notification builder uses; IMPORTANCE_LOW and
            // the disabled lights, vibration and badge keep download progress unobtrusive.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure we have a cache map before continuing:
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            // The initializer normally supplies a map; this replaces a null map or the shared
            // EMPTY map, so the listener assignment below has a real map of this service's own to
            // attach to.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attached here rather than at construction, because statusChangeListener is not yet set
        // when currentMap's initializer runs.
        currentMap.statusListener = statusChangeListener;

        // Register for FileDownloader broadcast intents so we can handle each event:
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered only if it is not already set, and onDestroy nulls them,
            // so a recreated service registers fresh receivers.
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Register for AudioCacheSaver broadcast intents so we can handle each event:
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter(SAVER_SAVED);
            saverFilter.addAction(SAVER_CANCELLED);
            saverFilter.addAction(SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Reset the name of the file being saved:
                savingFileName = "";
            }
        }

        // Register for AudioCacheLoader broadcast intents so we can handle each event:
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED);
            loaderFilter.addAction(LOADER_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_CANCELLED);
            loaderFilter.addAction(LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                // Reset the name of the file being loaded:
                loadingFileName = "";
            }
        }

        // Register for AudioCacheUpdater broadcast intents so we can handle each event:
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_SAVED);
            updaterFilter.addAction(UPDATER_CANCELLED);
            updaterFilter.addAction(UPDATER_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the listed actions are handled; a missing EXTRA_FILENAME falls back to
        // currentFileName for saves and loads.
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // Nothing to do for this action.
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if hasChangedSinceSave; the map saved
            // is currentMap, whatever name is given.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave())
            {
                startSaveCurrent(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do for this action.
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        }
        else if (action.equals(ACTION_DELETE))
        {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a LocalBinder wrapping this instance and call the AudioCacheController
        // methods on it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if we want onRebind called next time a client binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregister the FileDownloaderReceiver when destroyed:
        if (downloaderReceiver != null)
        {
            // The receivers are unregistered before the final save below, so that save's result
            // broadcast is not handled by this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the AudioCacheSaverReceiver when destroyed:
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Unregister the AudioCacheLoaderReceiver when destroyed:
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister the AudioCacheUpdaterReceiver when destroyed:
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the changed cache one last time.
        saveIfChanged();

        if (currentMap != null)
        {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // With currentMap null, every controller method becomes a no-op or returns its default
        // value.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Applies downloader events to currentMap. An event counts as this service's when it carries
     * the current cache file name or its URI is already an item in currentMap; other events are
     * ignored, except that a finished download for another cache is forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download queued under one cache file and finished after a switch to another is not
            // current; it is still handled below if the new map happens to hold the URI.
            boolean isCurrentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            if (DOWNLOADER_DOWNLOADING.equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(url))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // A download seen starting is added to the pending set even if this
                        // instance did not queue it, so a later finish, cancel or error releases
                        // the foreground count.
                        addPendingDownload(url);
                        broadcastDownloading(url, toPath);
                    }
                }
            }
            else if (DOWNLOADER_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Check if it's a file we might want to resume playback with:
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // Clean this up to avoid being signaled again
                        boolean downloading = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        // Broadcast the finished event to anyone listening
                        broadcastDownloaded(fromUri, toPath);

                        // If this was a download explicitly requested by this service:
                        if (downloading) {
                            releaseActiveDownload();
                        }
                    }
                    // Example: a download queued while cache "a" was current finishes after a
                    // switch to "b". isCurrentFile is false, the updater is asked to record it in
                    // "a", and its SAVED result later removes the pending entry and releases the
                    // foreground count.
                    if (!isCurrentFile) {
                        String localPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Let the updater record the download in the cache file it belongs to:
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                localPath != null && !localPath.isEmpty()) {
                            Intent updateCacheStatusIntent = new Intent(UPDATER_SET_DOWNLOADED,
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All downloader extras are copied, including the autoplay flag
                                // and PendingIntent, so the UPDATER_SAVED handler can still
                                // trigger autoplay, unless the current map's branch above sent it.
                                updateCacheStatusIntent.putExtras(intent.getExtras());
                                // When currentMap holds the URI, the branch above has already
                                // handled autoplay, so the flag is dropped so the updater's SAVED
                                // handler does not send the autoplay intent a second time.
                                if (currentMap.hasItem(fromUri))
                                    updateCacheStatusIntent.removeExtra(EXTRA_AUTOPLAY);
                            }
                            updateCacheStatusIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            updateCacheStatusIntent.putExtra(EXTRA_KEY, fromUri);
                            updateCacheStatusIntent.putExtra(EXTRA_PATH, localPath);
                            // Started as a foreground service, like saves.
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateCacheStatusIntent);
                        }
                    }
                }
            }
            else if (DOWNLOADER_PROGRESS.equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrentFile || currentMap.hasItem(url)))
                {
                    // Missing extras read as 0; the byte counts are narrowed to int for
                    // setProgress, and the text shows only the file name taken from the
                    // destination path.
                    long bytesRead = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String statusText = toPath != null ? getFileName(toPath) : "";
                    Notification n = getNotificationBuilder()
                            .setContentText(statusText)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();
                    // Posted under the same id as the foreground notification, so the progress
                    // replaces its content in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if (DOWNLOADER_CANCELLED.equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(url))
                    {
                        // The status is marked CANCELLED even for a download that was not pending;
                        // only pending or current-file downloads give back their foreground count.
                        currentMap.setStatus(url, CacheItem.Status.CANCELLED);
                        boolean downloading = isCurrentFile || isPendingDownload(url);
                        if (downloading)
                        {
                            removePendingDownload(url);
                            releaseActiveDownload();
                        }
                    }
                }
            }
            else if (DOWNLOADER_ERROR.equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFile || currentMap.hasItem(url))
                    {
                        // The downloader's message is forwarded with the URI when it has one;
                        // otherwise the generic error with an empty file is sent.
                        currentMap.setStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(url, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }
                        boolean downloading = isCurrentFile || isPendingDownload(url);
                        if (downloading)
                        {
                            removePendingDownload(url);
                            releaseActiveDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting the set back to null when it empties keeps isPendingDownload false without a set to
     * hold.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamping at zero means a release for a download that never called startForegroundWith cannot
     * leave the counter negative. At zero the cache is saved if it changed, and
     * stopForeground(true) also removes the notification.
     */
    private void releaseActiveDownload() {
        activeDownloads--;
        // Once no downloads are left, save the cache and leave the foreground:
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Returns everything after the last slash or backslash of a path.
    private static String getFileName(String path) {
        // Example: "/data/audio/song.mp3" gives "song.mp3" and "C:\dir\b.mp3" gives "b.mp3". A
        // backslash is searched for only when the path has no forward slash, so "a/b\c" gives
        // "b\c", and a path with neither separator is returned as is.
        if (path == null)
        {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0)
        {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0)
        {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Results for any name other than savingFileName are ignored as stale. Each matching outcome
     * clears savingFileName and then starts the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Only a successful save moves lastSaveTime; a cancel or error leaves the
                    // cache dirty, so the next saveIfChanged retries it.
                    lastSaveTime = saveStartTime;
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction(BROADCAST_SAVED);
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedBroadcast);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads of the current file and merge-and-delete loads of other files, told
     * apart by the merge extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_LOADED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete)
                    {
                        if (!fileName.equals(currentFileName))
                        {
                            // Get the cache map for the file being merged and deleted:
                            AudioCacheMap mapToMerge = getCacheMap(fileName);
                            if (mapToMerge != null)
                            {
                                mapToMerge.deleteListener = deleteCallback;
                                mapToMerge.statusListener = statusChangeListener;
                                if (mapToMerge != currentMap && currentMap != null)
                                {
                                    // The current entries are merged into the loaded map, which
                                    // then becomes currentMap and is registered under the current
                                    // name, so the current file now holds both sets of entries.
                                    // Example: current "new.cache" with
                                    // mergeAndDelete("old.cache") ends with "new.cache" holding
                                    // both, and "old.cache" deleted and marked.
                                    mapToMerge.merge(currentMap);
                                }
                                currentMap = mapToMerge;
                                registerCacheMap(currentFileName, currentMap);
                                // The old cache file is looked up in the app's private files
                                // directory; the delete runs in the background and its result is
                                // not checked.
                                File fileToDelete = getFileStreamPath(fileName);
                                String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Marked so that mergeAndDelete never tries this file again, and
                                // its registry entry is dropped so the old name no longer points
                                // at the merged map.
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove the loaded cache map for the file:
                                if (sCacheMaps != null)
                                {
                                    sCacheMaps.remove(fileName);
                                }
                                // Broadcast the loaded event to anyone listening:
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // Loads finishing for a name that is no longer current are ignored. If the
                        // registry now holds a different map than the placeholder made by
                        // switchToFile, the changes gathered while loading are merged into it.
                        switchToFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                        {
                            queuedFileName = "";
                        }
                        // Broadcast the loaded event to anyone listening:
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if (LOADER_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if (LOADER_FILE_NOT_FOUND.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge, a missing file is only marked so it is not asked for again; no
                // error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if (LOADER_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped silently; only a failed load of the name in
                // flight is reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Completes downloads recorded in a cache that is not current; the pending entry and
     * foreground count are released only for keys this instance still has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_SAVED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    String localPath = intent.getStringExtra(EXTRA_PATH);

                    // Check if it's a file we might want to resume playback with:
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            { }
                        }
                    }

                    // Both branches broadcast the finished download; only a pending key also gives
                    // back its foreground count.
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        // Broadcast the finished event to anyone listening
                        broadcastDownloaded(key, localPath);
                        releaseActiveDownload();
                    }
                    else
                    {
                        broadcastDownloaded(key, localPath);
                    }
                }
            }
            else if (UPDATER_CANCELLED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // Cancel and error send no broadcast of their own; they only release a pending
                    // download.
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        releaseActiveDownload();
                    }
                }
            }
            else if (UPDATER_ERROR.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        releaseActiveDownload();
                    }
                }
            }
        }
    }
}
