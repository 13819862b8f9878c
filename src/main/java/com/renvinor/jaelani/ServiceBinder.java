package com.renvinor.jaelani;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
