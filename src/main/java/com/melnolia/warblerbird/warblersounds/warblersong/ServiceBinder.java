/*
 * A generic Binder for in-process binding: onBind returns one, and the client casts it and calls
 * getService to reach the service object directly.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.os.Binder;

/**
 * The binder that a bound client gets; it hands on the service it was made with.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
