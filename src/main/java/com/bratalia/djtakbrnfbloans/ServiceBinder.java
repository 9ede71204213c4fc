package com.bratalia.djtakbrnfbloans;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. The client takes the service itself from
 * serviceRef; the reference is weak so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
