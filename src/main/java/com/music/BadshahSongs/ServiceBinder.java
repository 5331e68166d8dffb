/*
 * Callers must check service.get() for null, which it returns once the service object has been
 * collected.
 */
package com.music.BadshahSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind; the client reads the service through
 * service.get(). The reference is weak, so a binder kept by the system does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    ServiceBinder(final T service) {
        this.service = new WeakReference<>(service);
    }
}
