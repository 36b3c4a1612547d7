/*
 * Wraps one screen start as a Runnable: run() calls startActivity on the stored activity with the
 * stored intent, so whoever holds the launcher decides when the change of screen happens.
 */
package net.rendavo.mohamedelfaid;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one screen from another when run. The screens hand it to AdLoader.showInterstitial, so
 * the start can wait until an interstitial ad is closed.
 */
public class ActivityLauncher implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
