/*
 * IntentService worker that reads a JSON cache map from the app's private storage and reports the
 * result by broadcast. The reply intent starts as LOADED and is switched to ERROR when reading or
 * parsing fails. Either way the reply carries the file name, so a receiver can match the answer to
 * its request.
 */
package net.mivorio.dev459376.app639929;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with the map, or
 * ERROR. A file that does not exist yet is an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
        Intent done = new Intent("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap map;
            try {
                // A missing file throws FileNotFoundException here, and the inner catch turns it
                // into an empty map rather than an error.
                InputStream in = openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1, so the whole file is in memory
                    // before it is decoded as UTF-8.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) text.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                map = AudioCacheMap.fromJson(text.toString("UTF-8"));
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            done.putExtra("net.mivorio.dev459376.app639929.extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            done.setAction("net.mivorio.dev459376.app639929.AudioCacheLoader.broadcast.ERROR");
        }
        // The category is added so that receivers whose filters name CATEGORY_DEFAULT match the
        // reply.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
