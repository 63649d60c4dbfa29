/*
 * Runs on the IntentService's worker thread: onHandleIntent reads the item, asset folder and sound
 * type from the intent extras. copy writes the track's bytes into the public folder for that type,
 * and addToMediaStore indexes that file and returns its content Uri. RingtoneManager then makes
 * that Uri the default for the type. An IOException at any step turns the broadcast result into
 * ERROR, and in either case one broadcast is sent.
 */
package com.obvavik.shelat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (bundled asset, or the file at its address) into shared storage, enters it in
 * MediaStore and makes it the default ringtone, notification or alarm sound. Broadcasts
 * RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra this falls back to TYPE_RINGTONE, so the track goes to the
        // Ringtones folder and gets the IS_RINGTONE flag.
        int type = intent.getIntExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success; only the IOException handler below replaces it.
        String result = "com.obvavik.shelat.SetRingtoneService.RINGTONE_SET";

        // The order matters: the file must exist before MediaStore can index it, and the default
        // can only be set to the Uri the insert returns.
        try {
            File file = copy(item, folder, type);
            Uri sound = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        catch (IOException e) {
            // Only IOException is handled here; any other exception leaves the method before the
            // broadcast is sent.
            result = "com.obvavik.shelat.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copy the track into the shared folder of its sound type.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including the ringtone default, ends up in
        // Ringtones.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // throws the IOException instead.
        file.getParentFile().mkdirs();

        // Asset paths are taken relative to the folder, so folder "tones" and uri "tone1.wav" open
        // "tones/tone1.wav", while an empty folder opens the uri at the asset root. Both streams
        // are closed on exit, even when a read or write fails.
        try (InputStream in = item.isAsset()
                 ? getAssets().open(folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                 : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and only the count bytes filled by each read are
            // written.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Enter the file in MediaStore as a sound of the given type, replacing an earlier entry.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Removing any row for this path first means that setting the same track again does not
        // leave an older entry beside the new one.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri sound = getContentResolver().insert(table, values);
        // A refused insert becomes an IOException, so onHandleIntent broadcasts ERROR.
        if (sound == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return sound;
    }
}
