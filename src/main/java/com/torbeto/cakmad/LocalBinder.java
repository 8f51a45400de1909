/*
 * Wraps a service in a WeakReference that bound clients read through serviceReference.get(). That
 * call returns null once the service has been garbage collected.
 */
package com.torbeto.cakmad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from {@code onBind}: it hands the bound client the service
 * itself, held weakly so the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
