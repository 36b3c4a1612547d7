/*
 * Reports a failed track-info lookup by closing dialog 3 on the activity and showing a long toast
 * with the unable_to_get_track_info string.
 */
package net.rendavo.mohamedelfaid;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast_1593088279_0879e62cad activity;
    
    TrackInfoErrorRunnable(Podcast_1593088279_0879e62cad activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
