/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its chosen entry. The DEFAULT_PLAY_MODE summary is set on each resume. While the
 * fragment is resumed, it listens to the default SharedPreferences, so any changed list preference
 * updates its summary at once; onPause removes the listener.
 */
package net.rendavo.mohamedelfaid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    // Inflates the preference screen, installs it and schedules binding.
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final android.support.v7.preference.PreferenceManager preferenceManager = getPreferenceManager();
        // Fails with a RuntimeException rather than inflating without a preference manager.
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        final PreferenceScreen screen = preferenceManager.inflateFromResource(
                preferenceManager.getContext(), R.xml.podcast_preferences, getPreferenceScreen());
        setPreferenceScreen(screen);

        // onResume dereferences this field, so the XML must define a ListPreference with the key
        // DEFAULT_PLAY_MODE; a preference of another type makes this cast throw
        // ClassCastException.
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences preferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers changes made while the fragment was paused, when no listener was registered.
        playModePreference.setSummary(playModePreference.getEntry());
        final SharedPreferences preferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to keys that are not list preferences in this screen leave every summary as it
        // is.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.setSummary(listPreference.getEntry());

        }
    }
}
