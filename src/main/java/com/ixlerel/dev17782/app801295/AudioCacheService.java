/*
 * Keeps a map of audio cache items keyed by source URI and runs downloads, deletes, saves, loads
 * and updates of that map through other components, following their replies as local broadcasts.
 * Requests arrive as start-command actions or as direct calls. download hands a URI to
 * FileDownloader and raises a foreground notification, and the four inner receivers turn the
 * replies into item state changes, AudioCache broadcasts and a lower running-download count.
 * savingFilename, loadingFilename and pendingLoadFilename record which save or load is in flight,
 * so replies naming other files are ignored. A static registry maps cache file names to maps, and
 * the last-modified and last-save times decide whether a save is needed.
 */
package com.ixlerel.dev17782.app801295;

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
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingTask {

    /**
     * Name of the cache file that currentCache belongs to; empty until switchCache sets it. It is
     * the default name for SAVE_CACHE and LOAD_CACHE, and it tags each download so replies can be
     * matched back to this map.
     */
    String cacheFilename = "";

    /**
     * Set in onCreate and used by the PROGRESS handler to repost the foreground notification under
     * the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update changes this one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground starts that have not yet been answered. showForeground raises it, and
     * each finished, cancelled or failed reply that counts here lowers it. It is clamped at zero,
     * and the foreground is dropped and a save attempted when it gets there.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight. It is null when there are none: every handler that removes
     * the last entry sets it back to null, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Each receiver field is non-null only between its registration in onCreate and its removal in
     * onDestroy, which keeps registration to one per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in flight, or empty. saveCache refuses a second save of the same name
     * while it is set, and saver replies naming any other file are ignored.
     */
    private String savingFilename;
    /** When the save in progress started; its SAVED reply marks the cache saved as of then. */
    private long savingTime;

    /**
     * File name of the load in flight, or empty. load refuses to start the same name twice, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR replies only act when they name it.
     */
    private String loadingFilename;
    /**
     * A load deferred behind a save. When non-empty, each saver reply for the current save loads
     * this name and then clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Start time of the last save that got a SAVED reply; isModified compares it with
     * lastModifiedTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by cacheListener on every item state change and by the loader receiver after a load
     * or merge, so the next saveIfModified writes the map.
     */
    private long lastModifiedTime;

    /**
     * Optional client listener, called after the STATUS_CHANGE broadcast; null means none.
     */
    private StatusListener statusListener;

    /**
     * Turns delete results from an AudioCacheMap into a DELETED broadcast or an ERROR broadcast
     * with a message. It is given to every map created here and attached again to maps taken from
     * the registry.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String absPath, String cachePath, boolean success) {
            if (success) {
                broadcastDeleted(absPath, cachePath);
            } else {
                broadcastErrorMessage(absPath, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };

    /**
     * Initialised with the instance, so the accessors below have a map even before onCreate;
     * onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Attached to currentCache as its status listener. Each state change marks the map modified by
     * stamping lastModifiedTime, then broadcasts STATUS_CHANGE with the state's enum name and the
     * item key.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev17782.app801295.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev17782.app801295.extra.FILE", filename);
            broadcaster.sendBroadcast(intent);

            // Invoke client listener after broadcast
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Obtained in onCreate. Every broadcast sent or received here goes through it, so they stay
     * inside the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Show progress notification
    private void showForeground(Notification notification) {
        // Each call counts one more download and calls startForeground again with the same
        // notification id, which replaces the notification shown.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so it is shared by every instance of this service in the process. It stays null
     * until the first registerCache call, which creates a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Register or unregister a cache map by filename
    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty name does nothing, and a null cache removes the entry for the name. Both checks
        // matter because ConcurrentHashMap rejects null keys and values.
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    // Flag the cache file as not found in preferences
    private static void markNotFound(Context context, String filename) {
        // Records a true flag under the key "notfound_" plus the file name in the private
        // preferences file "AudioCacheService". apply writes it asynchronously, and an empty name
        // writes nothing.
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for the map under the given name, unless the name is empty, the map
     * is null, or that same name is already being saved. Calls made while a save of that name is
     * in flight are dropped rather than queued. The map is registered first, so getCache returns
     * it for this name. savingTime is taken here, and the SAVED reply copies it into lastSaveTime.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (TextUtils.isEmpty(filename) || cache == null || filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saveIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", filename);
        savingFilename = filename;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return TextUtils.isEmpty(filename) || cacheMaps == null ?
                null : cacheMaps.get(filename);
    }

    /**
     * Saves under cacheFilename only when isModified is true. Because saveCache ignores an empty
     * name, nothing is written before switchCache has set one.
     */
    private void saveIfModified() {
        if (isModified()) {
            saveCache(cacheFilename, currentCache);
        }
    }

    /**
     * Sent by download when a recorded copy still exists on disk, in place of starting a new
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    // Save the current cache under the given filename
    final void saveCurrent(String filename) {
        // The name may differ from cacheFilename, and saveCache then also registers currentCache
        // under that name.
        saveCache(filename, currentCache);
    }

    /**
     * True when a change came after the start of the last acknowledged save. Example: a change at
     * 1000 with a save begun at 900 leaves lastSaveTime at 900 after the reply, so the result is
     * still true.
     */
    private boolean isModified() {
        return lastModifiedTime > lastSaveTime;
    }

    /////////////////////////////////////////////////////////
    // Service life-cycle
    /////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        // Receivers and the notification channel are set up here. Start commands and receiver
        // callbacks both rely on broadcaster, which is assigned below.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the channel for Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            // Configure the notification channel
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(mChannel);
        }

        // Also covers a map left as AudioCacheMap.EMPTY, which is replaced with a fresh one of the
        // default capacity.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }

        // Without this, item state changes would not be broadcast or mark the map modified.
        currentCache.statusListener = cacheListener;

        // Register downloader if necessary
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register saver if necessary
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app801295.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev17782.app801295.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app801295.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Cleared together with registration, so a new instance starts with no save marked
                // as in flight.
                savingFilename = "";
            }
        }

        // Register loader if necessary
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Cleared together with registration, so a new instance starts with no load marked
                // as in flight.
                loadingFilename = "";
            }
        }

        // Register updater if necessary
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app801295.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev17782.app801295.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app801295.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no reply is handled during teardown. savingFilename
     * was cleared, so saveIfModified is not blocked by an earlier save, although its reply can no
     * longer reach this instance. The listeners are then detached because the map may stay in the
     * static registry after the service is gone. Finally currentCache is nulled, so later calls to
     * the public accessors return their defaults.
     */
    @Override
    public void onDestroy() {

        // Destroy downloader
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Destroy saver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Destroy loader
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Destroy updater
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to cacheFilename when
     * no FILENAME extra is given. DOWNLOAD and DELETE pass their extras on to download and delete.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev17782.app801295.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev17782.app801295.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
            // Example: no FILENAME extra and cacheFilename "a" gives "a". When both are empty the
            // name stays empty or null, and saveCache or load ignore it.
            if ((filename == null || filename.length() == 0) &&
                    cacheFilename != null && cacheFilename.length() > 0) {
                filename = cacheFilename;
            }

            // When ONLY_IF_CHANGED is false (the default), the save runs whether or not isModified
            // is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveCurrent(filename);
            }
        } else if (action.equals("com.ixlerel.dev17782.app801295.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    cacheFilename != null && cacheFilename.length() > 0) {
                filename = cacheFilename;
            }

            load(filename);
        } else if (action.equals("com.ixlerel.dev17782.app801295.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev17782.app801295.AudioCache.action.DOWNLOAD")) {
            // Missing extras give a null URI, false flags and no autoplay intent. download returns
            // false for an empty URI.
            String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev17782.app801295.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the key of the item to delete.
            delete(intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it just to
        // redeliver nothing.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the builder once. It uses setOnlyAlertOnce, so later updates change the text and
     * progress without alerting again, and setOngoing, so the user cannot swipe it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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

    /////////////////////////////////////////////////////////
    // Helpers
    /////////////////////////////////////////////////////////

    private void addPending(String uriFrom) {
        // ArraySet ignores duplicates, so adding a URI again leaves a single entry.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uriFrom);
    }

    // Set status of cached item
    public final void setItemStatus(String key, int status, CacheItem.CacheState state) {
        // Each of these item setters does nothing once onDestroy has nulled currentCache.
        if (currentCache != null) {
            currentCache.setStatus(key, status, state);
        }
    }

    // Set status of cached item
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    // Set progress for cached item
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    // Set file status for cached item
    public final void setItemFlag(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, value);
        }
    }

    /**
     * The broadcast helpers each send one AudioCache action with CATEGORY_DEFAULT. Listeners must
     * put that category in their filters to receive them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so a listener cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uriFrom, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev17782.app801295.extra.FILE", uriFrom);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null URI or an empty set always gives false.
     */
    final boolean isPending(String uriFrom) {
        return pendingUrls != null && uriFrom != null && pendingUrls.contains(uriFrom);
    }

    /////////////////////////////////////////////////////////
    // PendingTask
    /////////////////////////////////////////////////////////

    @Override
    public final boolean enqueueDownload(String uriFrom) {
        // Plain enqueue from the PendingTask interface: no overwrite, no autoplay, no autoplay
        // intent.
        return download(uriFrom, false, false, null);
    }

    // Enqueue download from specified URI in the background
    public final boolean download(String uriFrom, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Return now if already pending
        if (isPending(uriFrom)) {
            return true;
        }

        // Returns true when the URI is already pending, already on disk, or started here. Returns
        // false for an empty URI, for no current map, or when CacheSettings.isAvailable reports
        // false.
        if (currentCache != null && uriFrom != null && uriFrom.length() > 0) {
            // File already downloaded
            if (!overwrite && currentCache.isCached(uriFrom)) {
                String toPath = currentCache.getCachePath(uriFrom);
                File checkFile = new File(toPath);
                if (checkFile.exists()) {
                    currentCache.setState(uriFrom, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uriFrom, toPath);
                    return true;
                }
            }

            // When this is false, nothing changes and the call returns false, so no foreground
            // start or pending entry is made.
            if (CacheSettings.isAvailable()) {

                currentCache.setState(uriFrom, CacheItem.CacheState.QUEUED);

                // Create directory just in case
                File cacheDir = new File(currentCache.getDirectory());
                // The mkdirs result is not checked; it is false both when the directory already
                // exists and when it cannot be created.
                cacheDir.mkdirs();

                // setPath runs before TO_PATH is filled in from getCachePath, so the downloader
                // gets the path that the map holds after setPath.
                String tempPath = currentCache.generatePath(uriFrom);
                currentCache.setPath(uriFrom, tempPath);

                // Start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", uriFrom);
                intent.putExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH", currentCache.getCachePath(uriFrom));
                intent.putExtra("com.ixlerel.dev17782.app801295.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY", autoplay);
                // Replies carry this tag back, and the downloader receiver compares it with
                // cacheFilename to decide whether a reply belongs to the current map.
                intent.putExtra("com.ixlerel.dev17782.app801295.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                intent.putExtra("com.ixlerel.dev17782.app801295.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always given false here. The caller's overwrite flag only
                // decides whether the already-cached check above is skipped.
                intent.putExtra("com.ixlerel.dev17782.app801295.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                // A text/html response is listed as unacceptable, so a web page returned in place
                // of audio is not taken as the file.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev17782.app801295.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Initialize service builder for progress
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts only for a download that is really started, whose reply lowers
                // activeDownloads again; the cached and unavailable paths leave it alone.
                showForeground(notification);
                startService(intent);
                // The URI is marked pending last, after the downloader has been started. A second
                // request for the same URI then returns at the isPending check.
                addPending(uriFrom);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any cached key, even when its path is empty or its file is already gone.
     * Returns false when there is no map, the key is empty, CacheSettings is unavailable, or the
     * key is not cached.
     */
    public final boolean delete(final String filename) {
        if (currentCache != null && filename != null && filename.length() > 0 && CacheSettings.isAvailable()) {
            if (currentCache.isCached(filename)) {
                // File already downloaded
                final String path = currentCache.getCachePath(filename);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The delete runs in the background. Only its callback updates the item
                        // and broadcasts, so the true result does not mean the file is already
                        // gone.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(filename, false);
                                    currentCache.setState(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // When the file is already missing, the item is reset at once and no
                        // DELETED broadcast is sent.
                        currentCache.setDownloaded(filename, false);
                        currentCache.setState(filename, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String filename) {
        // With no map this returns CacheItem.empty() rather than null.
        return currentCache != null ? currentCache.getItem(filename) : CacheItem.empty();
    }

    public final boolean hasItem(String filename) {
        // hasItem and isCached both return false when there is no map.
        return currentCache != null && currentCache.hasItem(filename);
    }

    // See if file is already in cache
    public final boolean isCached(String filename) {
        return currentCache != null && currentCache.isCached(filename);
    }

    // Get downloaded file
    public final String getCachePath(String filename) {
        // With no map each of these path getters returns an empty string.
        return currentCache != null ? currentCache.getCachePath(filename) : "";
    }

    public final String getTempPath(String filename) {
        return currentCache != null ? currentCache.getTempPath(filename) : "";
    }

    public final String getCurrentPath() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Makes the map registered under the name current. If none is registered, an empty map is
     * created, registered and loaded, and its contents arrive later through a LOADED reply. If one
     * exists, it gets this service's listeners, and with save true the outgoing map is merged into
     * it first. Example: switchCache("b", true) with current map A and "b" registered calls
     * b.merge(A), then makes b current. cacheFilename is set last in both cases.
     */
    final void switchCache(String filename, boolean save) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache);
            load(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            // Merge in changes
            if (save && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        cacheFilename = filename;
    }

    final void load(String filename) {
        // Starts AudioCacheLoader for the name unless it is empty or already loading.
        // loadingFilename is recorded so that later loader replies can be matched to this load.
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);

        // A deferred request for the same name is satisfied by this load.
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Handles FileDownloader broadcasts. A reply is applied to currentCache when its tag matches
     * cacheFilename or when the map already has an item for the URI. A finished download tagged
     * with another cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.AUDIO_CACHE_FILENAME");
            // A missing tag makes isCurrent false, so such a reply only counts when the map holds
            // the URI.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(cacheFilename);
            if ("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A download this instance did not start still becomes pending here, so its later
                // replies take the pending path.
                String uriFrom = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
                // Check if cache state should be updated
                if (uriFrom != null && uriFrom.length() > 0 && (isCurrent || currentCache.hasItem(uriFrom))) {

                    String toPath = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH");
                    currentCache.setState(uriFrom, CacheItem.CacheState.DOWNLOADING);
                    addPending(uriFrom);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", uriFrom);
                    downloadingIntent.putExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            } else if ("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Handle finished download
                String uriFrom = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
                // An empty or missing URI skips both the map update and the updater below.
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uriFrom)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH");
                        // The item is flagged as downloaded before its state is set, so a
                        // STATUS_CHANGE listener already sees the flag.
                        currentCache.setDownloaded(uriFrom, true);
                        currentCache.setState(uriFrom, CacheItem.CacheState.DOWNLOADED);

                        // A reply tagged with another cache file is announced, and autoplayed, by
                        // the updater below once that file is updated.
                        boolean announce = isCurrent || TextUtils.isEmpty(audioCacheFilename);
                        // Invoke autoplay if requested
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored, and the rest of the handling still
                        // runs.
                        if (autoplay && announce) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Computed before the URI is removed below; after the removal isPending
                        // would always be false for it.
                        boolean checkPending = isCurrent || isPending(uriFrom);

                        if (pendingUrls != null) {
                            pendingUrls.remove(uriFrom);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (announce) {
                            broadcastDownloaded(uriFrom, toPath);
                        }

                        // Release foreground when no downloads remain
                        if (checkPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save starts before the foreground is dropped, while the
                                // service is still in the foreground.
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // Start updater
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH");
                        // Copy extras and values to pass to AudioCacheUpdater
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                uriFrom != null && uriFrom.length() > 0 &&
                                toPath != null && toPath.length() > 0) {

                            Intent startIntent = new Intent("com.ixlerel.dev17782.app801295.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                startIntent.putExtras(intent.getExtras());
                            }
                            startIntent.putExtra("com.ixlerel.dev17782.app801295.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            startIntent.putExtra("com.ixlerel.dev17782.app801295.extra.KEY", uriFrom);
                            startIntent.putExtra("com.ixlerel.dev17782.app801295.extra.PATH", toPath);
                            // startForegroundService is used because the updater is started from a
                            // background broadcast.
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update notification with progress
                String uriFrom = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
                // Pulls the bare file name from TO_PATH, using the last '/' or else the last
                // backslash. Example: "/x/y/song.mp3" gives "song.mp3", and a path with neither
                // separator is used whole.
                if (uriFrom != null && uriFrom.length() > 0 && (isCurrent || currentCache.hasItem(uriFrom))) {
                    long progress = intent.getLongExtra("com.ixlerel.dev17782.app801295.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.ixlerel.dev17782.app801295.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int i = filename.lastIndexOf('/');
                        if (i < 0) {
                            i = filename.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = filename.substring(i + 1);
                        }
                    }

                    // A missing TOTAL_BYTES leaves both values at 0, and a maximum of 0 with
                    // indeterminate false shows no progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Reusing the startForeground id replaces the foreground notification itself
                    // rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Handle cancellation
                String uriFrom = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
                // Unlike DOWNLOADED, the URI is removed from the pending set only when the reply
                // counts as pending, and no AudioCache broadcast is sent.
                if (uriFrom != null && uriFrom.length() > 0 && (isCurrent || currentCache.hasItem(uriFrom))) {

                    currentCache.setState(uriFrom, CacheItem.CacheState.CANCELLED);

                    boolean checkPending = isCurrent || isPending(uriFrom);

                    if (checkPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriFrom);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev17782.app801295.FileDownloader.broadcast.ERROR".equals(action)) {
                // Handle error
                String uriFrom = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI");
                // The ERROR state is set before the broadcast, so listeners see the new state
                // first.
                if (uriFrom != null && uriFrom.length() > 0 && (isCurrent || currentCache.hasItem(uriFrom))) {

                    currentCache.setState(uriFrom, CacheItem.CacheState.ERROR);
                    // Show error message
                    String message = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to broadcastError, whose FILE extra is
                    // empty.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The same extras as broadcastErrorMessage: the message and the URI.
                        errorIntent.putExtra("com.ixlerel.dev17782.app801295.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FILE", uriFrom);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Computed before removal for the same reason as in the DOWNLOADED handler.
                    boolean checkPending = isCurrent || isPending(uriFrom);

                    if (checkPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriFrom);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts for savingFilename only. Each outcome clears
     * savingFilename and then runs any deferred load. Only SAVED moves lastSaveTime, so after a
     * cancelled or failed save isModified stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17782.app801295.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Handle saver broadcast
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started is used, not the time the reply arrives, so
                    // changes made during the save still count as unsaved.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev17782.app801295.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", filename);
                    // The SAVED broadcast goes out before savingFilename is cleared and any
                    // deferred load starts.
                    broadcaster.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev17782.app801295.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Handle cancellation
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported as AudioCache CANCELLED with the file name.
                    // Unlike SAVED, lastSaveTime is left unchanged.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev17782.app801295.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Handle error
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcastError carries no file name, so listeners cannot tell this from
                    // other errors.
                    broadcastError();

                    savingFilename = "";
                    // Load if set
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts. A plain LOADED adopts the map loaded for cacheFilename.
     * A LOADED with MERGE_AND_DELETE folds the current map into the map loaded from another file,
     * keeps it under cacheFilename, and deletes that other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Handle loaded broadcast
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
                // The merge path needs a file other than cacheFilename with a map registered under
                // it; otherwise nothing happens and no LOADED broadcast is sent.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.MERGE_AND_DELETE", false);
                    boolean broadcastLoaded = false;
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(cacheFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheListener;
                                // Merge in changes and save
                                if (cache != currentCache && currentCache != null) {
                                    // After the merge the loaded map becomes current and is
                                    // registered under the current file name, not the loaded one.
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                registerCache(cacheFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // result is ignored.
                                File loadedFile = getFileStreamPath(filename);
                                final String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(loadedPath);
                                }

                                // The merged file is flagged as not found and dropped from the
                                // registry under its own name, so getCache no longer returns it
                                // for that name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                broadcastLoaded = true;
                            }
                        }
                        // Stamping lastModifiedTime makes the next saveIfModified write the merged
                        // map under cacheFilename.
                        if (broadcastLoaded) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(cacheFilename)) {
                        // loadingFilename still holds this name during switchCache, so if no map
                        // is registered its call to load returns at once.
                        switchCache(filename, true);

                        // Unset pending if loaded
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        // Marks the map modified so the adopted or merged contents are saved
                        // later.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Handle cancellation
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
                // Loader cancellation is reported only for the load in flight, which is then
                // cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Handle file-not-found
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
                // For a merge request, a missing file is only recorded in preferences, with no
                // error broadcast. For the load in flight it sends an error broadcast and clears
                // loadingFilename.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Handle error
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped without a broadcast, and loadingFilename
                // is left unchanged.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts for downloads forwarded from the downloader receiver.
     * SAVED runs autoplay and always announces the download. CANCELLED and ERROR act only for
     * pending keys, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17782.app801295.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Handle updater saved
                String key = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.KEY");
                // A missing or empty KEY ignores the whole reply, including autoplay.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.PATH");
                    // Invoke autoplay if requested
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY", false);
                    // The autoplay flag and intent come from the downloader extras copied onto the
                    // updater intent.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a pending key also clears its entry
                    // and lowers the active count toward the foreground release.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Release foreground when no downloads remain
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev17782.app801295.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Handle cancellation
                String key = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.KEY");

                // Cancellation only clears a pending key and counts it down; no CANCELLED
                // broadcast is sent for it.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev17782.app801295.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handle error
                String key = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.KEY");

                // Same as cancellation: the pending key is cleared and counted down, with no error
                // broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
