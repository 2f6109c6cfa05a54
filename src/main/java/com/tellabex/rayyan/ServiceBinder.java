/*
 * Holds the service given at construction and returns it, so an in-process client can call it
 * directly.
 */
package com.tellabex.rayyan;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands out the service itself.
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
