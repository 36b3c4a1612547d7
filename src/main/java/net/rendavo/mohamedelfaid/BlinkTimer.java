/*
 * Calls the given tick on the main looper at a fixed interval. start drops any pending repeat
 * before posting, so only one chain ever runs, and stop removes it.
 */
package net.rendavo.mohamedelfaid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens use it to blink the
 * current-time label. Starting again restarts the count instead of adding a second chain.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Reposts itself after every tick, so the chain keeps going until removeCallbacks drops the
     * pending post.
     */
    private final Runnable repeat = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /** First tick after one interval, then every interval. */
    public void start()
    {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(repeat);
    }
}
