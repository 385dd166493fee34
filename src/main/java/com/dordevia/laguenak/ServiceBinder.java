package com.dordevia.laguenak;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder handed out by the app's services. The reference is weak, so a bound
 * client never keeps a destroyed service alive and must check get() for null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
