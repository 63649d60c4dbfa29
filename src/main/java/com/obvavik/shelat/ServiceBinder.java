package com.obvavik.shelat;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service weakly.
 */
public class ServiceBinder<S extends Service> extends Binder {

    /* The bound service; clients read it with get() */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
