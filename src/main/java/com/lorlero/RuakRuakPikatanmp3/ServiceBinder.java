package com.lorlero.RuakRuakPikatanmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service instance. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
