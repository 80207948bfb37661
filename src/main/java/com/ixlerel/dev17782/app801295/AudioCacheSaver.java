package com.ixlerel.dev17782.app801295;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) gives to that file in the app's files
 * folder and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /** Its own id, so it never replaces or removes AudioCacheService's download notification. */
    private static final int NOTIFICATION_ID = 7101;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once; the
        // notification goes when the service stops after its last request.
        startForeground(NOTIFICATION_ID, AudioCacheUpdater.buildNotification(this));
        // super queues the intent for onHandleIntent after the service is already in the
        // foreground.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
        // When getCache gives null, nothing is written and ERROR is broadcast.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // The cancel flag is checked only before writing; a write already under way finishes.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev17782.app801295.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map as JSON to the named file in the app's files folder. */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // Opening a FileOutputStream truncates the file, so the JSON is built first: a
        // JSONException leaves the old file as it was.
        byte[] bytes = cache.toJson().toString().getBytes("UTF-8");
        OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
