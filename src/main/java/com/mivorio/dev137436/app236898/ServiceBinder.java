/*
 * Wraps a service in a weak reference for bound clients. Callers must check serviceRef.get() for
 * null, because the service may already have been collected.
 */
package com.mivorio.dev137436.app236898;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It only carries a weak reference to the
 * service, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
