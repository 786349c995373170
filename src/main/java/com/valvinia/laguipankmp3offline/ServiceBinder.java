package com.valvinia.laguipankmp3offline;

import android.os.Binder;

/**
 * Hands the service to a caller that binds it.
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
