/*
 * Lets a client in the same process that binds the service reach the service object directly,
 * typed as T.
 */
package com.eldaren.mkiapp.music;

import android.os.Binder;

/**
 * What a bound service hands its callers in the same process: the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
