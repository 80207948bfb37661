/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from extras and passes non-live items to setAs. A content URI back
 * means success; null or a caught exception means ERROR. setAs picks the public folder for the
 * type, fills a file there by asset copy or download, registers it in MediaStore and sets it as
 * the system default.
 */
package com.ixlerel.dev17782.app801295;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Copies a non-live item's audio (an asset in AUDIO_FOLDER, or a URL) into the shared Ringtones,
 * Notifications or Alarms folder, adds it to MediaStore and makes it the default sound of
 * RINGTONE_TYPE; then broadcasts RINGTONE_SET, or ERROR when any step fails (a live item always does).
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev17782.app801295.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev17782.app801295.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means ringtone; a value that matches none of the three types still lands
        // in the Ringtones folder in setAs.
        int type = intent.getIntExtra("com.ixlerel.dev17782.app801295.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        if (item != null && !item.type.isLive()) {
            try {
                uri = setAs(item, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(uri != null ? "com.ixlerel.dev17782.app801295.SetRingtoneService.RINGTONE_SET"
                : "com.ixlerel.dev17782.app801295.SetRingtoneService.ERROR");
        // A receiver's filter matches only when it lists every category the intent carries, so
        // receivers must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // Returns the new default sound's content URI, or null when the system did not take it
    private Uri setAs(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false when the folder already exists, so its result is not checked. A
        // folder that could not be made shows up as an IOException when the file is opened.
        dir.mkdirs();

        File file;
        if (item.isAsset()) {
            // For folder "sounds" and location "bell.mp3" the asset path is "sounds/bell.mp3"; a
            // null or empty folder uses the location alone.
            String path = folder == null || folder.length() == 0 ? item.location : folder + "/" + item.location;
            // Only the last path segment names the copy, and FileOutputStream overwrites any
            // earlier file of that name.
            file = new File(dir, new File(item.location).getName());
            InputStream in = getAssets().open(path);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Output closes before input, each in its own finally, so both close even when
                    // a read or write throws.
                    out.close();
                }
            } finally {
                in.close();
            }
        } else {
            HttpURLConnection connection = DownloadHelper.openConnection(item.location, "audio/*", null, 30000, 60000);
            // The connection is opened before the file is named so its Content-Type can help
            // guessFileName, for example when the URL's last segment has no extension.
            file = new File(dir, URLUtil.guessFileName(item.location, null, connection.getContentType()));
            DownloadHelper.downloadTo(connection, file, null);
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        // guessContentTypeFromName goes by the file's extension and returns null for one it does
        // not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Exactly one of the three flags is true for a known type, and the file is never marked as
        // music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy set earlier under the same path is replaced rather than listed twice
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            // With no row inserted the default is left unchanged and the caller broadcasts ERROR;
            // the copied file stays in the folder.
            return null;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
