package net.rendavo.mohamedelfaid;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary showing its current entry, listening for changes only while
 * resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    // Inflates the preference screen, installs it and schedules binding.
    @Override
    public final void a() {
        final android.support.v7.preference.PreferenceManager preferenceManager = this.a;
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        final PreferenceScreen screen = preferenceManager.a(
                d_3, b());
        PreferenceScreen oldScreen = preferenceManager.c;
        boolean result = false;
        if (screen != oldScreen) {
            if (oldScreen != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            result = true;
        }

        if (result && screen != null) {
            b = true;
            // Only one message 1 is queued even if this runs again before it is handled.
            if (c) {
                if (!e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // The same key PodcastPreferences.getPlayMode reads. onResume dereferences this field, so
        // the inflated screen must contain the key.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences preferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Paired with the registration in onResume, so no callbacks arrive while paused.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence)playModePreference.f().toString());
        final SharedPreferences preferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The lookup may find nothing; instanceof is false for null, so unknown keys and non-list
        // preferences are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.a(listPreference.f());

        }
    }
}
