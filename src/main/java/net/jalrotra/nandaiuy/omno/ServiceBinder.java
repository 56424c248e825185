package net.jalrotra.nandaiuy.omno;

import android.os.Binder;

/**
 * Binder handed to bound clients, giving them the running service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * Only a client in the service's own process gets this object back.
	 */
	public T getService() {
		return service;
	}
}
