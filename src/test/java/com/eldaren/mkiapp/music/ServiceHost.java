/*
 * Turns queued startService calls into running service instances and idles the main looper, so a
 * test can poll a condition while those services work. runUntil is the entry point. deliver and
 * get share one controller per service class, held in the services map.
 */
package com.eldaren.mkiapp.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host side of a test: starts the services that the app starts, as Android would, one instance
 * a class, and runs the main looper so that their local broadcasts arrive.
 */
final class ServiceHost {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * This rises with every delivered start, so each onStartCommand gets a new id.
	 */
	private int startId;

	/** Hands every queued start to its service; returns whether there was any. */
	boolean deliver() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		boolean delivered = false;
		Intent intent;
		while ((intent = application.getNextStartedService()) != null) {
			// The component's class name picks the service. Its first start creates the service,
			// and later starts reuse that same instance.
			service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
			delivered = true;
		}
		// Idling after the starts lets their posted work and local broadcasts run before the
		// caller checks again.
		shadowOf(Looper.getMainLooper()).idle();
		return delivered;
	}

	/** Delivers starts and broadcasts until condition holds; fails after timeoutMillis. */
	void runUntil(final BooleanSupplier condition, final long timeoutMillis) {
		long wallEnd = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			// The loop sleeps and checks the deadline only on passes that delivered nothing. A
			// pass that delivered starts loops again at once.
			if (!deliver()) {
				if (System.currentTimeMillis() > wallEnd) {
					throw new AssertionError("timed out");
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException exception) {
					throw new AssertionError(exception);
				}
			}
		}
	}

	/** The running instance of the named service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T get(final Class<T> type) {
		return (T) service(type.getName()).get();
	}

	private ServiceController<? extends Service> service(final String className) {
		return services.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException exception) {
				throw new AssertionError(exception);
			}
		});
	}
}
