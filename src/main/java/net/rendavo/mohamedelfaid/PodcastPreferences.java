/*
 * Hosts PodcastPreferencesFragment in a toolbar activity and exposes the saved default play mode
 * to other code. onCreate inflates the layout, places the fragment in podcast_pref_content, and
 * turns the toolbar into an action bar whose home button closes the activity. getPlayMode reads
 * the DEFAULT_PLAY_MODE key that the fragment's list preference edits.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    public static PlayMode getPlayMode(Context context)
    {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences preferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
        {
            // Falls back to STREAM when the key is absent; a stored value that is not a PlayMode
            // name makes valueOf throw IllegalArgumentException.
            playMode =
                    PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Without a toolbar view no support action bar is set here, so getSupportActionBar may
        // return null, which the check below covers.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish closes the screen for the Up button, and the item still goes on to super.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }

}
