/*
 * IntentService worker that is the writing half of AudioCacheLoader. It turns the map from the
 * intent into JSON, writes it over the private file and broadcasts the outcome. The action is
 * built from the result word, so SAVED and ERROR are the only ones ever sent.
 */
package net.mivorio.dev459376.app639929;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and broadcasts SAVED or ERROR with
 * that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev459376.app639929.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE truncates an existing file, so the new JSON replaces the old map rather
            // than being appended to it.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(map.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("net.mivorio.dev459376.app639929.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("net.mivorio.dev459376.app639929.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
