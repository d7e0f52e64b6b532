package com.mivorio.dev102374.app201319;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its bound clients, so they can call the service directly. The
 * reference is weak: a client that still holds the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
