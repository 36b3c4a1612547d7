/*
 * Gives the screens one static call for each ad moment: banner loading, interstitial showing, list
 * restart and screen stop. Only showInterstitial has an effect. It runs the launcher it is handed
 * on the caller's thread before returning, so the new screen is started within the caller's own
 * click handling.
 */
package net.rendavo.mohamedelfaid;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build shows no ads. The screens call it at the points where
 * an ad network would be driven; each call does nothing, except that an interstitial request
 * runs its launcher at once, since that is how a list row opens its episode.
 */
public class AdLoader
{
    /** The banner container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container)
    {
    }

    /** No interstitial is shown; the screen change it would have preceded happens now. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher)
    {
        launcher.run();
    }

    /** Called when a list screen restarts; there is no interstitial state to reset. */
    public static void onActivityRestart()
    {
    }

    /** Called on every stop of a screen; there is no ad state to release. */
    public static void onActivityStopped(Activity activity)
    {
    }
}
