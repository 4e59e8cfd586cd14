/*
 * Carries the service that created it, so a client bound in the same process can reach that
 * service object through the field's get().
 */
package net.mivorio.dev459376.app639929;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. It holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
