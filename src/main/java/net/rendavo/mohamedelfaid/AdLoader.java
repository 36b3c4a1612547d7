package net.rendavo.mohamedelfaid;

import android.app.Activity;

/**
 * Stand-in for the ad service: this build shows no ads. The screens call it at the points where
 * an ad network would be driven; each call does nothing.
 */
public class AdLoader
{
    /** Called on every stop of a screen; there is no ad state to release. */
    public static void onActivityStopped(Activity activity)
    {
    }
}
