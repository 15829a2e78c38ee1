package com.fenvetor.virginia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients; the reference may already be cleared.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
