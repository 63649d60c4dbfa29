/*
 * Runs SetRingtoneService synchronously under Robolectric with a bundled asset track and checks
 * three results: what it broadcasts locally, what it writes to the audio table and where it copies
 * the file. A fake content provider registered under the media authority records each inserted
 * row, so the test can read the rows back. Each run registers a receiver that appends every reply
 * action to a shared list, and the assertions read that list once the service has returned.
 */
package com.obvavik.shelat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets a bundled track as the default ringtone, and reports ERROR for a track that can't be copied.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /* MediaStore's audio table, as far as the service and RingtoneManager use it */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted rows, in order. A row's id is its 1-based position in this list, so the first
         * insert gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        /**
         * Returns the table URI with the new row count appended. For example, the first insert on
         * the external audio URI yields id 1, which the first test expects as the default
         * ringtone.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Looks up the MIME type of the row the id points to, subtracting one to turn the 1-based
         * id into a list index. An id with no matching row throws.
         */
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Because it is registered under MediaStore.AUTHORITY, inserts against MediaStore URIs reach
     * this provider.
     */
    private final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<String>();

    /**
     * The receiver is registered before the intent is handled so the service's reply is caught.
     * handleIntent runs the work on the calling thread, so replies is already filled when this
     * method returns.
     */
    private void setSound(String file, int type) {
        IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", new AudioItem(file, "Tone", "", AudioItem.Type.ASSET));
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void bundledTrackBecomesTheDefaultRingtone() throws IOException {
        setSound("tone1.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET", replies.get(0));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        ContentValues row = media.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone1.wav"), copy);
        // Compares the copy's size with the byte count the asset stream reports as available,
        // which is taken as the whole asset.
        assertEquals(context.getAssets().open("tone1.wav").available(), copy.length());
    }

    @Test
    public void trackThatCannotBeCopiedSendsError() {
        // No asset named missing.wav exists, so the copy fails and the only reply must be a single
        // ERROR, with no RINGTONE_SET.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals("[com.obvavik.shelat.SetRingtoneService.ERROR]", replies.toString());
    }
}
