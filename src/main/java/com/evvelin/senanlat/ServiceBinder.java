package com.evvelin.senanlat;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed out by the local services; clients take the service from serviceReference
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak reference: the binder does not keep the service alive, so get() can return null.
        serviceReference = new WeakReference<>(service);
    }
}
