/*
 * Keeps the current table of downloaded audio files (an AudioCacheMap) and turns commands into
 * work for separate loader, saver, downloader and updater services, whose local broadcasts it
 * folds back into the table and re-announces as AudioCache broadcasts. Commands arrive as
 * onStartCommand intents or as calls from a bound client. Downloads run with a foreground progress
 * notification while activeDownloads is above zero. Maps are kept in a static registry keyed by
 * cache file name, which startSaver fills before each save. Whether a save is due is decided by
 * comparing the time of the last status change with the time of the last confirmed save.
 */
package com.lorralio.tflow;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for managing the contents of the cache of downloaded audio files.
 * The cache table can be loaded and saved by the service.
 */

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Name of the cache file the current cacheMap belongs to; empty until switchCacheMap sets it.
     * It is the fallback name for SAVE_CACHE and LOAD_CACHE, and it tags each download request so
     * the receivers can tell later whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight. startSaver refuses a second save of the same name while this is
     * set, and the saver receiver acts only on results carrying this name. It is cleared to ""
     * when a result arrives, and in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used the same way as savingFileName: startLoader skips a repeat
     * of this name, and loader results for other names are ignored unless they carry the merge
     * flag.
     */
    private String loadingFileName;
    /**
     * Wall-clock milliseconds of the last status change on the current map, or of a completed load
     * or merge; isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastStatusTime;
    /**
     * Set only when a SAVED result matches savingFileName. Example: a status change at 1000 and a
     * confirmed save at 1200 mean nothing to save; a new change at 1500 makes 1500 > 1200, so a
     * save is due.
     */
    private long lastSaveTime;
    /**
     * Counts downloads that downloadFile started with the network available. Each counted
     * completion, cancel or error decrements it; when it reaches zero or less it is clamped to 0,
     * a save runs if needed, and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Name of a load that must wait for the current save. Each saver result passes it to
     * startLoader and clears it, and a matching startLoader or LOADED result clears it as well.
     */
    private String queuedFileName = "";
    /**
     * URLs with a download requested or reported as in progress. The set is created lazily and
     * reset to null once emptied, so null means nothing is pending; callers go through
     * isPendingDownload, which handles the null.
     */
    private Set<String> pendingDownloads;

    /**
     * The four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy; the null checks stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so the
     * messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional client callback, set through setStatusCallback and called after each STATUS_CHANGE
     * broadcast.
     */
    private CacheStatusListener.CacheStatusCallback statusCallback;
    /**
     * Static, so it is shared by every instance in the process; null until the first registerMap
     * call, which creates a ConcurrentHashMap so other threads can read it while it is updated.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Obtained in onCreate; used to create the channel and to post progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates only change the text and bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Listener for the AudioCache's item removal events, if current map is deleted from.
    private AudioCacheMap.DeleteResultListener cacheMapDeleteListener =
            new AudioCacheMap.DeleteResultListener() {

                // Broadcasts whether a file removal operation succeeded or failed.
                @Override public final void onDeleteResult(String fileURI, String filePath, boolean success) {
                    // A successful removal becomes a DELETED broadcast carrying the URI and path;
                    // a failure becomes an ERROR broadcast with a localized message naming the
                    // path.
                    if (success)
                        broadcastDeleted(fileURI, filePath);
                    else
                        broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, filePath));
                }
            };

    /**
     * An AudioCacheMap that holds info about the audio files that can be downloaded, and can change
     * state as they are downloaded or deleted.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapDeleteListener);

    // Listens for status events from the cacheMap and broadcasts them to any interested receivers.
    private CacheStatusListener.CacheStatusCallback statusListener = new CacheStatusListener.CacheStatusCallback() {

        // When a status change is observed, broadcast it.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
            // The timestamp is what marks the table dirty for isChangedSinceSave, so every
            // observed change makes the next save-if-changed write the table.
            lastStatusTime = System.currentTimeMillis();

            // The state travels as its enum constant name string, so receivers can turn it back
            // with CacheItemState.valueOf; the item key goes in the FILE extra.
            Intent intent = new Intent();
            intent.setAction("com.lorralio.tflow.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.lorralio.tflow.extra.STATUS", state.name());
            intent.putExtra("com.lorralio.tflow.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // The client callback hears the change after the broadcast has been sent.
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, state);
        }
    };

    // Registers the CacheMap for the given cache file name, or removes it if the map is null.
    public static void registerMap(String cacheFileName, AudioCacheMap cacheMap) {
        // A null or empty file name makes the call do nothing at all. A non-null map adds or
        // replaces the entry, and a null map removes it; for example registerMap("a", m) followed
        // by registerMap("a", null) leaves no entry for "a".
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // The registry is created on first use, so lookups must tolerate it being null.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null)
                cacheMaps.put(cacheFileName, cacheMap);
            else
                cacheMaps.remove(cacheFileName);
        }
    }

    // Returns true if the cache file with the given name was marked as not found.
    static boolean isFileNotFound(Context context, String cacheFileName) {
        // Reads the "notfound_" + name flag from the private "AudioCacheService" preferences that
        // markFileNotFound writes, defaulting to false. An empty name returns false without
        // reading. The name must not be null, because its length is taken before any check.
        boolean notFound = false;
        if (cacheFileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
                notFound = sharedPreferences.getBoolean("notfound_" +
                        cacheFileName, false);
        }
        return notFound;
    }

    // Saves the contents of the current AudioCacheMap if they have changed since the last save operation.
    private void saveCurrentIfChanged() {
        // Uses the current name and map, so a save is skipped when currentFileName is still empty.
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    // Starts saving the AudioCacheMap provided to the file with the filename supplied.
    private void startSaver(String cacheFileName, AudioCacheMap map) {
        // No save is started for an empty name, a missing map, or a name already being saved. A
        // save for a different name replaces savingFileName, so results for the earlier name are
        // then ignored by the saver receiver.
        if (cacheFileName == null || cacheFileName.length() == 0 || map == null ||
                cacheFileName.equals(savingFileName))
            return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map to write is first made reachable under
        // that name through the static registry.
        registerMap(cacheFileName, map);

        saveIntent.putExtra("com.lorralio.tflow.extra.FILENAME", cacheFileName);
        // Marked before the service starts, so a second request for the same name that arrives
        // meanwhile is refused.
        savingFileName = cacheFileName;
        // ContextCompat starts it as a foreground service on API 26 and later, and as a plain
        // service before that.
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    // Returns the CacheMap for the cache file name supplied. If a map has not been registered for
    // that file, null is returned.
    public static AudioCacheMap getRegisteredMap(String cacheFileName) {
        // Returns null for a null or empty name, before any map has been registered, or when
        // nothing is stored under the name.
        AudioCacheMap map = null;
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(cacheFileName);
        return map;
    }

    // Saves a record indicating that the file with the name provided was not found.
    private static void markFileNotFound(Context context, String cacheFileName) {
        // Uses the same preference file and key format that isFileNotFound reads. apply() writes
        // in the background and does not report failure; a null name is ignored.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Returns true if the status of the table's items have changed since
    // the last time the contents were saved to disk.
    private boolean isChangedSinceSave() {
        // Strictly greater, so equal timestamps count as saved.
        return lastStatusTime > lastSaveTime;
    }

    // Returns the notification builder for this service.
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id matches the channel created in onCreate. The notification is ongoing,
        // alerts only once and hides its time, so repeated progress updates do not ping the user
        // again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns a binder for this local service.
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind; clients use it to reach
        // the public methods below.
        return new ServiceBinder<>(this);
    }

    // Sets up the notification channel, the cache map and the broadcast receivers.
    @Override
    public void onCreate() {
        // The broadcast manager must exist before any receiver below is registered or any status
        // is broadcast.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on, where a notification needs one. This channel is low
        // importance, hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; it is replaced only when it is null or the
        // shared EMPTY instance, so that per-service listeners are never attached to the shared
        // one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheMapDeleteListener);

        // From here on, each state change on the map reaches statusListener and is broadcast.
        cacheMap.statusListener = statusListener;

        // Covers the five FileDownloader results; the default category matches the one the result
        // intents add.
        if (downloaderReceiver == null) {
            IntentFilter intentFilterResults = new IntentFilter(
                    "com.lorralio.tflow.FileDownloader.broadcast.DOWNLOADED");
            intentFilterResults.addAction("com.lorralio.tflow.FileDownloader.broadcast.DOWNLOADING");
            intentFilterResults.addAction("com.lorralio.tflow.FileDownloader.broadcast.PROGRESS");
            intentFilterResults.addAction("com.lorralio.tflow.FileDownloader.broadcast.CANCELLED");
            intentFilterResults.addAction("com.lorralio.tflow.FileDownloader.broadcast.ERROR");
            intentFilterResults.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilterResults);
        }

        // savingFileName is reset together with registration, so a fresh receiver never waits on
        // an old save.
        if (saverReceiver == null) {
            IntentFilter intentFilterResults = new IntentFilter(
                    "com.lorralio.tflow.AudioCacheSaver.broadcast.SAVED");
            intentFilterResults.addAction("com.lorralio.tflow.AudioCacheSaver.broadcast.CANCELLED");
            intentFilterResults.addAction("com.lorralio.tflow.AudioCacheSaver.broadcast.ERROR");
            intentFilterResults.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilterResults);
            savingFileName = "";
        }

        // Covers LOADED, FILE_NOT_FOUND, CANCELLED and ERROR from the loader; loadingFileName
        // starts empty for the same reason as savingFileName.
        if (loaderReceiver == null) {
            IntentFilter intentFilterResults = new IntentFilter(
                    "com.lorralio.tflow.AudioCacheLoader.broadcast.LOADED");
            intentFilterResults.addAction("com.lorralio.tflow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilterResults.addAction("com.lorralio.tflow.AudioCacheLoader.broadcast.CANCELLED");
            intentFilterResults.addAction("com.lorralio.tflow.AudioCacheLoader.broadcast.ERROR");
            intentFilterResults.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilterResults);
            loadingFileName = "";
        }

        // Covers results from AudioCacheUpdater, which records downloads in cache files other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilterResults = new IntentFilter(
                    "com.lorralio.tflow.AudioCacheUpdater.broadcast.SAVED");
            intentFilterResults.addAction("com.lorralio.tflow.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilterResults.addAction("com.lorralio.tflow.AudioCacheUpdater.broadcast.ERROR");
            intentFilterResults.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilterResults);
        }
    }

    // Removes the broadcast receivers registered for file downloads, and requests a final save
    // of the audio file cache if any item changes were observed.
    @Override
    public void onDestroy() {

        // Receivers go first, so no result can change the map or the counters while the service is
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending save name also lets the final save below start even if an
            // earlier save of the same file is still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap and currentFileName are still set, because startSaver registers
        // and saves that map by that name.
        saveCurrentIfChanged();
        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached to stop it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Receives commands from the UI and other components to update the AudioCache.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects a non-null intent with an action; actions that match no branch fall through to
        // the return.
        String action = intent.getAction();

        if (action.equals("com.lorralio.tflow.AudioCache.action.START")) {
            // Nothing to do.

        } else if (action.equals("com.lorralio.tflow.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the current file; if both are empty,
            // startSaver ignores the request.
            String fileName = intent.getStringExtra("com.lorralio.tflow.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;

            // Only save the cache state if it has changed since the last save
            // if the "ONLY_IF_CHANGED" flag is set.

            if (!intent.getBooleanExtra("com.lorralio.tflow.extra.ONLY_IF_CHANGED", false)
                    || isChangedSinceSave()) {
                // Without ONLY_IF_CHANGED the save is forced; with it, the save is skipped when no
                // status changed since the last confirmed save.
                saveCache(fileName);
            }

        } else if (action.equals("com.lorralio.tflow.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; startLoader ignores an empty name or one already
            // loading.
            String fileName = intent.getStringExtra("com.lorralio.tflow.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            // Load the cache state from disk.
            startLoader(fileName);

        } else if (action.equals("com.lorralio.tflow.AudioCache.action.SET_ITEM")) {
            // Nothing to do.

        } else if (action.equals("com.lorralio.tflow.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing PendingIntent is null; the
            // boolean result of downloadFile is not used on this path.
            String downloadURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");
            boolean forceUpdate = intent.getBooleanExtra("com.lorralio.tflow.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorralio.tflow.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorralio.tflow.extra.AUTOPLAY_INTENT");
            downloadFile(downloadURL, forceUpdate, autoplay, autoPlayIntent);

        } else if (action.equals("com.lorralio.tflow.AudioCache.action.DELETE")) {
            // deleteItem ignores a null or empty URI, or one without a recorded file.
            String deleteURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");
            deleteItem(deleteURL);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // replay commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Returning true causes onRebind() to be called whenever a new client connects to the service.
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // ##################### Utility Methods #####################

    // Broadcasts an error without a message.
    final void broadcastError() {
        // Same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no message.
        Intent intent = new Intent();

        intent.setAction("com.lorralio.tflow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.tflow.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcasts info after an audio file has been downloaded successfully.
    final void broadcastDownloaded(String fileURI, String filePath) {

        // Sent by the downloader receiver and by the updater receiver once a file is in place.
        Intent intent = new Intent();
        intent.setAction("com.lorralio.tflow.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lorralio.tflow.extra.FROM_URI", fileURI);
        intent.putExtra("com.lorralio.tflow.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcasts info after an audio file cache has been loaded successfully.
    final void broadcastLoaded(String cacheFileName) {

        // Carries only the name of the cache file that was loaded or merged.
        Intent intent = new Intent();
        intent.setAction("com.lorralio.tflow.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.tflow.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcasts info after an audio file has been removed successfully.
    final void broadcastDeleted(String fileURI, String filePath) {
        // Used for both asynchronous and listener-reported removals; carries the URI key and the
        // removed path.
        Intent intent = new Intent();
        intent.setAction("com.lorralio.tflow.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.tflow.extra.FROM_URI", fileURI);
        intent.putExtra("com.lorralio.tflow.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcasts info after an attempt to save or load an audio file cache has been cancelled.
    final void broadcastCancelled(String cacheFileName) {

        // Shared by cancelled loads and cancelled saves; receivers can tell them apart only by the
        // file name.
        Intent intent = new Intent();
        intent.setAction("com.lorralio.tflow.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.tflow.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URI, or whatever key the caller passes, into the FILE extra and the readable text
     * into ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileURI, String message) {

        Intent intent = new Intent();
        intent.setAction("com.lorralio.tflow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorralio.tflow.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorralio.tflow.extra.FILE", fileURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Returns true if a download of this URL is pending.
    final boolean isPendingDownload(String url) {
        // False when nothing is pending (the set is null) or the URL is null.
        return pendingDownloads != null && url != null &&
                pendingDownloads.contains(url);
    }

    // Add a file with this URL to a set that keeps track of all pending downloads for the
    // cacheMap that is currently being used.
    private void addPendingDownload(String url) {
        // Lazily creates a small ArraySet; adding a URL already present leaves one entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    // ##################### Public Interface for Clients #####################

    public final boolean download(String downloadURL) {
        // Plain download: no forced reload, no autoplay, no follow-up intent.
        return downloadFile(downloadURL, false, false, null);
    }

    public final boolean downloadFile(String fromURL, boolean forceReload, boolean autoPlay, PendingIntent playAfterDownload) {

        // A URL already pending returns true at once, so repeated requests neither restart the
        // download nor raise activeDownloads again.
        if (isPendingDownload(fromURL))
            return true;

        // A service without a map (after onDestroy) or a null or empty URL is refused with false.
        if (cacheMap == null || fromURL == null || fromURL.length() <= 0)
            return false;

        // A recorded file is trusted only if it still exists on disk; a recorded but missing file
        // falls through and is downloaded again. forceReload skips this shortcut entirely.
        if (!forceReload && cacheMap.hasFile(fromURL)) {
            String pathName = cacheMap.getPath(fromURL);
            File audioFile = new File(pathName);
            if (audioFile.exists()) {
                // The item is set READY and the caller receives ALREADY_IN_CACHE with the existing
                // path instead of a download.
                cacheMap.setState(fromURL, CacheItem.CacheItemState.READY);

                Intent intent = new Intent();
                intent.setAction("com.lorralio.tflow.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.lorralio.tflow.extra.FROM_URI", fromURL);
                intent.putExtra("com.lorralio.tflow.extra.TO_PATH", pathName);
                localBroadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        // Without a network the call returns false and leaves the item's state unchanged.
        if (NetworkChecker.isAvailable()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Incremented before entering the foreground; each counted result in the receivers
            // decrements it, and the notification is dropped when the count reaches zero.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            // QUEUED is set before the path is made; the mkdirs result is ignored, since a
            // directory that already exists is fine.
            cacheMap.setState(fromURL, CacheItem.CacheItemState.QUEUED);
            File cacheDirectory = new File(cacheMap.getDirectory());
            cacheDirectory.mkdirs();
            // The target path comes from the map and is stored back into it, and the intent below
            // reads it from the map again.
            String pathName = cacheMap.createPath(fromURL);
            cacheMap.setPath(fromURL, pathName);

            // AUDIO_CACHE_FILENAME tags the request with the current cache file, so results can be
            // matched after a map switch.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.lorralio.tflow.extra.FROM_URI", fromURL);
            intent.putExtra("com.lorralio.tflow.extra.TO_PATH", cacheMap.getPath(fromURL));
            intent.putExtra("com.lorralio.tflow.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.lorralio.tflow.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.lorralio.tflow.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.lorralio.tflow.extra.TIMESTAMP", System.currentTimeMillis());
            if (playAfterDownload != null)
                intent.putExtra("com.lorralio.tflow.extra.AUTOPLAY_INTENT", playAfterDownload);
            // OVERWRITE is sent as false even when forceReload is true; forceReload only decides
            // whether the cache-hit shortcut above is skipped.
            intent.putExtra("com.lorralio.tflow.extra.OVERWRITE", false);

            // Hands the downloader a list of MIME types marked unacceptable, here only text/html.
            ArrayList<String> unacceptableList = new ArrayList<>();
            unacceptableList.add("text/html");
            intent.putStringArrayListExtra("com.lorralio.tflow.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
            startService(intent);

            // Recorded after the download is started, so a later request for the same URL hits the
            // early return at the top.
            addPendingDownload(fromURL);
            return true;
        }

        return false;
    }

    /**
     * These setters, like the getters below, do nothing (or return a default) once onDestroy has
     * cleared cacheMap.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setFlag(key, value);
    }

    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    // Deletes the cached audio file for the URL and resets its cache entry.
    public final boolean deleteItem(final String key) {
        // Returns true whenever the key has a recorded file, even if the path is empty or the file
        // is already gone, and false only for a missing map, an empty key or no recorded file.
        if (cacheMap != null && key != null && key.length() > 0 && cacheMap.hasFile(key)) {
            final String path = cacheMap.getPath(key);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // map is current at that time; on success the entry is reset to not-downloaded
                    // and READY.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.CacheItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // Deletion runs through FileDeleter, and the true return below does not wait
                    // for its result; success or failure arrives later as a DELETED or ERROR
                    // broadcast.
                    deleter.execute(path);
                    return true;
                } else {
                    // A recorded path whose file is already gone is reset at once, with no DELETED
                    // broadcast.
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Returns true if the file is downloaded.
    public final boolean isCachedFile(String key) {
        // True only when the map records a downloaded file for the key; isCached below is true for
        // any entry at all.
        return cacheMap != null && cacheMap.hasFile(key);
    }

    // Returns true if the cache map has an entry for the key.
    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    // Returns the name of the file containing the audio data.
    public final String getItemPath(String key) {
        // Returns "" and CacheItem.empty() rather than null when no map is held.
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    // Returns the cache item for the key.
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    // Sets the callback that is told of each state change after its STATUS_CHANGE broadcast.
    @Override
    public final void setStatusCallback(CacheStatusListener.CacheStatusCallback callback) {
        statusCallback = callback;
    }

    // Saves the contents of the cache to disk.
    final void saveCache(String cacheFileName) {
        // Saves the current map under the given name, subject to the startSaver guards.
        startSaver(cacheFileName, cacheMap);
    }

    /**
     * With no map registered under the target name, a fresh empty map becomes current, is
     * registered, and a load from disk starts; merge is ignored on that path. With a registered
     * map, its listeners are taken over and, if merge is set, the current map's items are merged
     * into it before it replaces the current map. Example: switching from "a" to a registered "b"
     * with merge runs b.mergeFrom(mapA), and then "b" is current.
     */
    final void switchCacheMap(String to, boolean merge) {

        AudioCacheMap map = getRegisteredMap(to);

        if (map == null) {
            cacheMap = new AudioCacheMap(cacheMapDeleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(to, cacheMap);
            startLoader(to);

        } else {
            map.deleteListener = cacheMapDeleteListener;
            map.statusListener = statusListener;

            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, so results tagged with the old name stop counting as the current map only
        // after the swap.
        currentFileName = to;
    }

    // Starts the loader service that reads the cache table with the given file name.
    final void startLoader(String fileName) {
        // Refuses an empty name or the name already loading; loadingFileName is set before the
        // service starts, so a repeat request in between is refused too.
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorralio.tflow.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A queued load that is started here is no longer waiting for a save.
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    // AudioCacheLoaderReceiver receives intents from an AudioCacheLoader component
    // that reads a set of cache items from storage.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * LOADED either merges another cache file into the current one or installs the current
         * file's loaded map. The other results report failures only for the load in flight.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only non-empty names are handled; LOADED results for another file without the merge
            // flag are ignored.
            if ("com.lorralio.tflow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.lorralio.tflow.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the map registered under the loaded name absorbs the current
                    // map's items, becomes current, and is registered under the current file name.
                    // The loaded file is then deleted from app storage, marked not found and
                    // dropped from the registry. Nothing changes when the loaded name is the
                    // current one or no map is registered for it.
                    if (intent.getBooleanExtra("com.lorralio.tflow.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getRegisteredMap(fileName);
                            if (map != null) {
                                map.deleteListener = cacheMapDeleteListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);

                                cacheMap = map;
                                // After this the merged contents are found under the current name,
                                // so the next save writes them to the current file.
                                registerMap(currentFileName, cacheMap);

                                // The merged cache file is no longer needed.
                                final File cacheFile = getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    });
                                    deleter.execute(cacheFilePath);
                                }
                                // The marker lets isFileNotFound report this file as gone even
                                // though its map and file were just removed.
                                markFileNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping the status time marks the merged table as changed, so the
                            // next save-if-changed writes it.
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFileName)) {
                        // Installs the loaded map for the current file, merging in items the
                        // current map already held.
                        switchCacheMap(fileName, true);

                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        // Marks the loaded table dirty and then clears loadingFileName, so a later
                        // LOAD_CACHE of the same name is accepted again.
                        lastStatusTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.lorralio.tflow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.lorralio.tflow.extra.FILENAME");
                // Cancellations for a name other than the load in flight are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.lorralio.tflow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.lorralio.tflow.extra.FILENAME");
                // For a merge source, a missing file is only recorded as not found; no error is
                // broadcast, since the current table is unaffected.
                if (intent.getBooleanExtra("com.lorralio.tflow.extra.MERGE_AND_DELETE", false))
                    markFileNotFound(AudioCacheService.this, fileName);
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.lorralio.tflow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.lorralio.tflow.extra.FILENAME");
                // Errors while reading a merge source are ignored; others raise a generic ERROR
                // only if they concern the load in flight.
                if (!intent.getBooleanExtra("com.lorralio.tflow.extra.MERGE_AND_DELETE", false))
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
            }
        }
    }

    // AudioCacheSaverReceiver receives intents from an AudioCacheSaver component
    // that saves the set of cache items.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // Only act on results for the save request pending in this session.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results whose name does not match savingFileName are ignored as stale. Every
            // matching result clears savingFileName and then starts a queued load, if any.
            String action = intent.getAction();

            if ("com.lorralio.tflow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorralio.tflow.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Confirms the save time, so isChangedSinceSave stays false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();

                    // Save to the local storage the audio file cache has succeeded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorralio.tflow.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorralio.tflow.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";

                    // startLoader clears queuedFileName itself when it starts the load; the extra
                    // clear also drops it when startLoader skips a name that is already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lorralio.tflow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorralio.tflow.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lorralio.tflow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lorralio.tflow.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // FileDownloaderReceiver receives intents from a FileDownloader component
    // that downloads the files as requested from other components.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Acts on results for the current cache map, or for items the current map contains.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result counts as the current map's when its request was tagged with
            // currentFileName; otherwise it is still handled if the current map has an entry for
            // the URL.
            String action = intent.getAction();
            String itemFileName = intent.getStringExtra("com.lorralio.tflow.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentMap = itemFileName != null && itemFileName.equals(currentFileName);

            // DOWNLOADING is tested on its own, and the other actions form a chain starting at
            // DOWNLOADED; any action matches at most one branch.
            if ("com.lorralio.tflow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0 &&
                        (isCurrentMap || cacheMap.contains(fromURL))) {

                    String toPath = intent.getStringExtra("com.lorralio.tflow.extra.TO_PATH");
                    // The URL is marked pending as well, so a new request for it returns early and
                    // its later result counts toward activeDownloads.
                    cacheMap.setState(fromURL, CacheItem.CacheItemState.DOWNLOADING);
                    addPendingDownload(fromURL);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorralio.tflow.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorralio.tflow.extra.FROM_URI", fromURL);
                    broadcastIntent.putExtra("com.lorralio.tflow.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.lorralio.tflow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (isCurrentMap || cacheMap.contains(fromURL)) {
                        String toPath = intent.getStringExtra("com.lorralio.tflow.extra.TO_PATH");

                        // The flag records that a file exists for the item, and the state moves to
                        // DOWNLOADED, which broadcasts a status change.
                        cacheMap.setFlag(fromURL, true);
                        cacheMap.setState(fromURL, CacheItem.CacheItemState.DOWNLOADED);

                        // If the autoplay flag is set in the intent, send this intent to signal
                        // that the audio file is ready to play.
                        if (intent.getBooleanExtra("com.lorralio.tflow.extra.AUTOPLAY", false)) {
                            // The autoplay PendingIntent is fired only after the item is marked
                            // downloaded; a cancelled PendingIntent is ignored.
                            PendingIntent playAfterDownload = intent.getParcelableExtra("com.lorralio.tflow.extra.AUTOPLAY_INTENT");
                            if (playAfterDownload != null)
                                try {
                                    playAfterDownload.send();
                                } catch (PendingIntent.CanceledException cx) {
                                }
                        }

                        // Only update the download count for the current map or a pending download.
                        boolean isCurrentDownload = isCurrentMap || isPendingDownload(fromURL);

                        // The set is reset to null when it empties, keeping null as the "nothing
                        // pending" state.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURL);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromURL, toPath);

                        // Example: two downloads started give a count of 2; the first result
                        // brings it to 1, and the second brings it to 0, which saves the table and
                        // removes the notification.
                        if (isCurrentDownload) {
                            // Update the ref count for the service and stop the foreground state
                            // when no downloads are left.

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a request from another cache file, the updater is asked to record the
                    // download in that file, whether or not the current map also had the URL.
                    if (!isCurrentMap) {
                        String toPath = intent.getStringExtra("com.lorralio.tflow.extra.TO_PATH");

                        // Record the download in the cache file the request came from.
                        if (itemFileName != null && !itemFileName.isEmpty() &&
                                fromURL != null && !fromURL.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.lorralio.tflow.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                            // All original extras are copied, including any autoplay flag and
                            // PendingIntent, before the three fields the updater needs are set
                            // explicitly.
                            updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.lorralio.tflow.extra.AUDIO_CACHE_FILENAME", itemFileName);
                            updateIntent.putExtra("com.lorralio.tflow.extra.KEY", fromURL);
                            updateIntent.putExtra("com.lorralio.tflow.extra.PATH", toPath);

                            // Started as a foreground service through ContextCompat, as with the
                            // saver.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.lorralio.tflow.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0 &&
                        (isCurrentMap || cacheMap.contains(fromURL))) {

                    // Missing byte counts default to 0.
                    long totalBytesRead = intent.getLongExtra("com.lorralio.tflow.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("com.lorralio.tflow.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.lorralio.tflow.extra.TO_PATH");
                    // The notification shows only the file name: the text after the last '/', or
                    // failing that after the last '\'. Example: "/files/audio/track.mp3" shows
                    // "track.mp3"; a path with neither separator is shown whole.
                    int nameIndex = -1;
                    String fileName = "";
                    if (toPath != null) {
                        nameIndex = toPath.lastIndexOf('/');
                        if (nameIndex < 0)
                            nameIndex = toPath.lastIndexOf('\\');
                        if (nameIndex >= 0)
                            fileName = toPath.substring(nameIndex + 1);
                        else
                            fileName = toPath;
                    }

                    // The long byte counts are narrowed to int for the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) fileSize, (int) totalBytesRead, false)
                            .build();

                    // Using the foreground notification's id updates that notification in place
                    // rather than posting a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lorralio.tflow.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (isCurrentMap || cacheMap.contains(fromURL)) {
                        // Unlike DOWNLOADED, the pending entry here is removed only when the
                        // result is counted as a current download.
                        cacheMap.setState(fromURL, CacheItem.CacheItemState.CANCELLED);

                        // Only update the download count for the current map or a pending download.
                        boolean isCurrentDownload = isCurrentMap || isPendingDownload(fromURL);

                        if (isCurrentDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURL);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lorralio.tflow.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (isCurrentMap || cacheMap.contains(fromURL)) {
                        // The downloader's message is passed on when present; otherwise a generic
                        // ERROR without a message is sent.
                        cacheMap.setState(fromURL, CacheItem.CacheItemState.ERROR);

                        String messageText = intent.getStringExtra("com.lorralio.tflow.extra.ERROR_MESSAGE");
                        if (messageText != null && messageText.length() > 0) {
                            broadcastErrorMessage(fromURL, messageText);
                        } else {
                            broadcastError();
                        }

                        // Only update the download count for the current map or a pending download.
                        boolean isCurrentDownload = isCurrentMap || isPendingDownload(fromURL);

                        // Same bookkeeping as for a cancel: the entry leaves the pending set, the
                        // count drops, and the save and stopForeground run at zero.
                        if (isCurrentDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURL);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded in a cache file other than the
     * current one. A result counts toward activeDownloads only when its URL is still pending here,
     * and only SAVED produces a broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorralio.tflow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The URL arrives in the KEY extra and the stored path in PATH, matching the names
                // put on the update request.
                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.KEY");

                if (fromURL != null && fromURL.length() > 0) {
                    String toPath = intent.getStringExtra("com.lorralio.tflow.extra.PATH");

                    // Autoplay fires here on the updater's confirmation, using the same extras the
                    // update request copied from the download result.
                    if (intent.getBooleanExtra("com.lorralio.tflow.extra.AUTOPLAY", false)) {
                        PendingIntent playAfterDownload = intent.getParcelableExtra("com.lorralio.tflow.extra.AUTOPLAY_INTENT");
                        if (playAfterDownload != null)
                            try {
                                playAfterDownload.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                    }

                    // Only update the download count for a pending download.

                    boolean isCurrentDownload = isPendingDownload(fromURL);

                    if (isCurrentDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURL);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast in both branches; only the pending branch also
                        // adjusts the count and may save and leave the foreground.
                        broadcastDownloaded(fromURL, toPath);

                        // Update the ref count for the service and stop the foreground state
                        // when no downloads are left.

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromURL, toPath);
                    }
                }
            } else if ("com.lorralio.tflow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only settles the bookkeeping for a pending URL; nothing is
                // broadcast.
                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.KEY");

                if (fromURL != null && fromURL.length() > 0) {
                    // Only update the download count for a pending download.
                    boolean isCurrentDownload = isPendingDownload(fromURL);

                    if (isCurrentDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURL);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorralio.tflow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancel: no broadcast, only the pending and
                // count bookkeeping.
                String fromURL = intent.getStringExtra("com.lorralio.tflow.extra.KEY");

                if (fromURL != null && fromURL.length() > 0) {
                    // Only update the download count for a pending download.
                    boolean isCurrentDownload = isPendingDownload(fromURL);

                    if (isCurrentDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURL);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
