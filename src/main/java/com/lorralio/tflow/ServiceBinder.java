/*
 * Hands bound clients the very service instance it was built with, as AudioCacheServiceTest
 * checks.
 */
package com.lorralio.tflow;

import android.os.Binder;

/**
 * Binder of a local service: hands the service itself to the clients bound to it.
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
