package net.mivorio.dev459376.app639929;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.b);
        android.support.v7.preference.c manager = this.a_4;
        // Swap in the inflated screen, detaching the previous one
        boolean screenChanged;
        // The old screen is detached and a message is posted only when the screen actually
        // changes. The hasMessages check keeps at most one message 1 pending.
        if (screen != manager.b) {
            if (manager.b != null) {
                manager.b.l();
            }
            manager.b = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up only after the screen is set. onResume uses it without a null check, so the
        // inflated screen must contain this key.
        playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Registered in onResume and unregistered here, so changes made while paused are not
        // delivered.
        SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the summary on resume, since changes made while paused were not heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not list preferences are ignored.
        Preference pref = a(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}

    private ListPreference playModePreference;
}
