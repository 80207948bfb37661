/*
 * Loads one saved cache map per request, one request at a time, on the service's worker thread. It
 * reads the named JSON file, registers the map for that file unless the service was destroyed in
 * the meantime, and reports the outcome as a local broadcast whose action ends in the result word.
 */
package com.ixlerel.dev17782.app801295;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file (FILENAME, in the app's files folder), registers the map with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE copied from the request.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy sets this on the main thread while the worker reads it. A read already under way
     * still finishes; only the registration is skipped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev17782.app801295.extra.MERGE_AND_DELETE", false);
        String result;
        // A missing or empty name is an error, and the broadcast then carries that null or empty
        // FILENAME.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap cache = read(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev17782.app801295.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back and defaults to false; what it means is up to the
        // receiver.
        broadcast.putExtra("com.ixlerel.dev17782.app801295.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads the named cache file from the app's files folder; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // An absent path and a folder both count as not found, so they are reported apart from a
        // damaged file.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is buffered before decoding, so a UTF-8 character split across two
            // 8192-byte reads stays intact. The new map has no delete listener and the service's
            // default capacity.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), AudioCacheService.defaultCapacity());
        } finally {
            in.close();
        }
    }
}
