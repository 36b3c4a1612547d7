/*
 * Checks under Robolectric that the preferences screen opens with its toolbar titled Preferences,
 * and that the DEFAULT_PLAY_MODE list preference starts on STREAM with the summary Stream. It then
 * sets DOWNLOAD and expects both PodcastPreferences.getPlayMode and the shown summary to follow.
 */
package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void choosingAPlayModeStoresItAndShowsItAsSummary()
    {
        try (ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup()) {
            PodcastPreferences screen = controller.get();
            assertEquals("Preferences", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
            PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                    .findFragmentById(R.id.podcast_pref_content);
            ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
            assertEquals("Stream", playMode.getSummary().toString());
            assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));

            // The list stores the enum constant's name as its value; the asserts below expect
            // getPlayMode to read that name back and the summary to update without any click or
            // dialog.
            playMode.setValue(PlayMode.DOWNLOAD.name());

            assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
            assertEquals("Download, then play", playMode.getSummary().toString());
        }
    }
}
