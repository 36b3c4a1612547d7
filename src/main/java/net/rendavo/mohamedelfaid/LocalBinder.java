/*
 * Lets a bound screen reach its service object directly within one process, through a weak
 * reference the binder keeps for its whole life.
 */
package net.rendavo.mohamedelfaid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the app's own screens by a local service. It holds the service weakly, so a
 * connection that outlives the service does not keep it alive; get() may return null.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
