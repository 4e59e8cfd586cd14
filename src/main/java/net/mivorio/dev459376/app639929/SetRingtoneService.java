/*
 * Handles one request on the IntentService worker thread. It resolves where the episode's bytes
 * are, adds a MediaStore audio row flagged for the requested sound type, streams the bytes into
 * it, and makes that row the default for the type. The outcome is always announced by a broadcast,
 * so a caller learns of failures as well as success.
 */
package net.mivorio.dev459376.app639929;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an episode's file (an asset under AUDIO_FOLDER, a local file or the downloaded copy of a
 * remote one) into the shared audio folder of RINGTONE_TYPE through MediaStore and makes it the
 * default sound of that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All extras use the class's full name as prefix. A missing AUDIO_ITEM leaves item null;
        // the exception at item.isAsset() is caught below and ends in ERROR.
        AudioItem item = intent.getParcelableExtra("net.mivorio.dev459376.app639929.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.mivorio.dev459376.app639929.SetRingtoneService.AUDIO_FOLDER");
        // With no RINGTONE_TYPE extra, the request is treated as a ringtone.
        int type = intent.getIntExtra("net.mivorio.dev459376.app639929.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays RINGTONE_SET unless the catch below replaces it.
        String result = "RINGTONE_SET";
        try {
            // For example, an asset "a.mp3" with folder "sounds" is read from "sounds/a.mp3". A
            // null or empty folder uses the url itself. A local file uses its url as the path, and
            // a remote episode uses the path AudioCacheMap derives for that URL.
            String source = !item.isAsset() ? (item.isLocalFile() ? item.url : new AudioCacheMap().createFilePath(item.url))
                    : folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source);
            ContentValues values = new ContentValues();
            // The display name is the last path segment, e.g. "a.mp3" for "sounds/a.mp3".
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(source).getName());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Alarm and notification types go to their own folders; every other type falls to the
            // ringtones folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            // insert returns the new row's Uri, and openOutputStream then receives the file's
            // bytes for that row.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                // Copies 8 KiB chunks until read returns -1.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
            } finally {
                // Both streams are closed even if a read or write fails.
                in.close();
                out.close();
            }
            // Reached only after the whole copy succeeds, so a failed copy never becomes the
            // default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("net.mivorio.dev459376.app639929.SetRingtoneService." + result);
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }
}
