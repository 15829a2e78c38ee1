package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name the service uses here starts with this, e.g. PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.fenvetor.virginia.SetRingtoneService.";

    /** The MediaStore, which Robolectric lacks: keeps the inserted row and names its type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The values of the last insert; the asserts read DATA, IS_ALARM and IS_RINGTONE from it.
         */
        ContentValues values;
        /**
         * The URI the last insert returned, which the default alarm sound must equal.
         */
        Uri inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            // Appends id 1 to the given URI, so every insert gets the same row URI, e.g. the table
            // URI plus "/1".
            return inserted = ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports audio/mpeg, whatever it names.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // No rows are kept to read back, so a caller gets a null cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void storesTheAssetAsTheAlarmSound() {
        Context context = RuntimeEnvironment.getApplication();
        // Broadcast actions in arrival order; the test expects exactly one, RINGTONE_SET, and no
        // ERROR.
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if the filter holds all of its categories, so this lets a
        // broadcast that carries CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // MediaStore URIs use the "media" authority, so registering under it sends the service's
        // insert here.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(context,
                R.array.Radio132099_track_files, R.array.Radio132099_track_titles,
                R.array.Radio132099_track_descriptions, R.array.Radio132099_track_types);
        // The asset folder the playlist's files lie under, passed on as the AUDIO_FOLDER extra.
        builder.folder = "Radio132099/radio_playlist_516165_504518_132099";
        Playlist playlist = builder.build();

        // Item 3 is expected to end up as welcome.mp3, set as the alarm (TYPE_ALARM) and not as a
        // ringtone.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(3))
                .putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // onHandleIntent is called straight on the created service, so its work is done on the
        // test thread before the checks below.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // Delivers what the service posted to the main looper, such as the local broadcast, before
        // the receiver's list is read.
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "welcome.mp3");
        // A non-empty file shows the track's bytes were written there, not just a name.
        assertTrue(file.length() > 0);
        assertEquals(file.getAbsolutePath(), media.values.get(MediaStore.MediaColumns.DATA));
        assertEquals(true, media.values.get(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(false, media.values.get(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default alarm sound must point at the row the insert created, the one ending in id
        // 1.
        assertEquals(media.inserted,
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("[" + PREFIX + "RINGTONE_SET]", results.toString());
        assertEquals("The track is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
