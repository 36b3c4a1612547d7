/*
 * Hands out increasing integers for PendingIntent request codes from one process-wide counter.
 */
package net.rendavo.mohamedelfaid;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Intents that differ only in their extras match each other, so
 * each PendingIntent gets its own code or it would reuse an earlier one's extras. PendingIntents
 * outlive the process (until reboot), so the count starts from the time since boot rather than 0.
 */
public class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger((int) SystemClock.elapsedRealtime());

    /** A code no earlier call has returned. */
    public static int next()
    {
        // Atomic, so two threads never get the same code.
        return lastCode.incrementAndGet();
    }
}
