package com.ixlerel.dev17782.app801295;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file, else a new one) and saves that file, then broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras (autoplay ones included), KEY and PATH.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /** Its own id, so it never replaces or removes AudioCacheService's download notification. */
    private static final int NOTIFICATION_ID = 7102;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once; the
        // notification goes when the service stops after its last request.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.PATH");
        String result = "ERROR";
        // Every one of action, filename, key and path must be present and non-empty; otherwise no
        // file is touched and ERROR is broadcast.
        if ("com.ixlerel.dev17782.app801295.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        // A map read from the file here is updated and saved, but not registered
                        // with AudioCacheService.
                        cache = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // No file yet: a new, empty map is started and saved under that name.
                        cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                // Checked before any change, so a cancelled request leaves both the map and the
                // file untouched.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Path and downloaded are set before the state, so a statusListener told of
                    // DOWNLOADED already sees isCached(key) as true.
                    cache.setPath(key, path);
                    cache.setDownloaded(key, true);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // The whole map is written, including entries this request did not change.
                    AudioCacheSaver.write(this, filename, cache);
                    result = "SAVED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev17782.app801295.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            // The request's extras are copied so the receiver gets back everything it sent, such
            // as the autoplay extras. KEY and PATH are then put explicitly, even when they are
            // null.
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev17782.app801295.extra.KEY", key);
        broadcast.putExtra("com.ixlerel.dev17782.app801295.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The small notification the saver and updater show while they run in the foreground. */
    static Notification buildNotification(Context context) {
        // Channels exist only from Android O. Creating an existing channel again does not make a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The id must match the channel created above; before O it is ignored.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
    }
}
