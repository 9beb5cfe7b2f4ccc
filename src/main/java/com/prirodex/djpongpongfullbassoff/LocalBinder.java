/*
 * Lets a client bound in the same process reach its service through serviceRef; because the
 * reference is weak, the binder alone never keeps the service object alive.
 */
package com.prirodex.djpongpongfullbassoff;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services to the activities bound in the same process. It
 * holds the service only weakly, so get() may yield null once the service is gone; callers
 * null-check the result.
 */
public class LocalBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
