/*
 * Handles one request per intent on the IntentService worker thread and stores the track as a
 * ringtone, notification or alarm sound. It reads the item, the asset folder and the sound type
 * from extras, and maps the type to a public directory and a display name. It then copies the file
 * there, registers it in the MediaStore with the matching IS_ flag and makes it the default for
 * that type. Each request ends with a local RINGTONE_SET or ERROR broadcast and a toast. A missing
 * item or a live stream is reported as a failure without any copy.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stores a track as the ringtone, notification or alarm sound: copies it to the public sound
 * folder of its type, adds it to the MediaStore and makes it the default of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.fenvetor.virginia.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An absent type extra means ringtone, and any value other than notification or alarm also
        // takes the ringtone directory and name.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION
                ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        boolean set = false;
        if (item != null && !item.type.isLiveStream()) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                // The file is named after the last segment of the item's uri, and FileOutputStream
                // replaces an existing file of that name in the directory.
                File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
                // Assets are opened from the folder extra joined with the item uri; other items
                // are opened as URLs. A malformed uri throws MalformedURLException, which is an
                // IOException, so it ends as a failure.
                copy(item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                        : new URL(item.uri).openStream(), file);

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                        type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // insert may return null. In that case the default is left unchanged and "set"
                // stays false, so ERROR is reported.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                // Reported below.
            }
        }

        // "set" only becomes true once the default uri was stored, so any exception caught above
        // leads to the ERROR action.
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound,
                typeName);
        // onHandleIntent runs on a worker thread without a Looper, so the toast is posted to the
        // main looper to be shown there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The nested finally blocks close the output before the input. The input is closed even when
     * opening the output file throws.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
