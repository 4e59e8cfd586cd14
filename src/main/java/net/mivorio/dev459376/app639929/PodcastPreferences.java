/*
 * Settings activity that shows the preference fragment inside its own layout with a toolbar as the
 * action bar. It also offers a static helper that reads the default playback mode.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences, the same store the fragment
     * edits. Returns STREAM when the key is unset. valueOf throws if the stored value is not a
     * PlaybackMode constant name.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode playMode = PlaybackMode.STREAM;
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playMode = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // The toolbar becomes the action bar only when the layout contains it. Otherwise the
        // activity's own action bar, if any, is set up below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow closes the screen. The event still goes to super afterwards.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Calls release on AdLayoutHelper with this activity each time the activity stops.
        AdLayoutHelper.release(this);
    }
}
