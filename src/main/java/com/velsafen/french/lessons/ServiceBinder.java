/*
 * Holds one service object fixed at construction; a client casts the IBinder from onBind back to
 * ServiceBinder and calls getService, as the audio cache test does.
 */
package com.velsafen.french.lessons;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind; it hands the service to its client.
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
