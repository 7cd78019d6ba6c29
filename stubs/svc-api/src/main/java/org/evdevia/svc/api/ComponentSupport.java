// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
package org.evdevia.svc.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remembers the services and listeners a component adds, so that they can be removed and closed
 * together.
 */
public class ComponentSupport {
	private static final Logger log = Logger.getLogger(ComponentSupport.class.getName());

	private record Registration(ServiceRegistry registry, String name, Class<?> type, Object service) {
	}

	private final List<Registration> services = new ArrayList<>();
	private final List<AutoCloseable> listeners = new ArrayList<>();

	protected synchronized <T> void addService(ServiceRegistry registry, String name, Class<T> type, T service) {
		registry.addService(name, type, service);
		services.add(new Registration(registry, name, type, service));
	}

	@SuppressWarnings("unchecked")
	protected synchronized void removeAllServices(ServiceRegistry registry) {
		for (Iterator<Registration> it = services.iterator(); it.hasNext();) {
			final Registration r = it.next();
			if (r.registry() == registry) {
				registry.removeService(r.name(), (Class<Object>) r.type(), r.service());
				it.remove();
			}
		}
	}

	protected synchronized void addListener(AutoCloseable listener) {
		listeners.add(listener);
	}

	/**
	 * Closes in reverse order of adding; a failure is logged and the others are still closed.
	 */
	protected synchronized void closeAllListeners() {
		for (int i = listeners.size(); --i >= 0;) {
			try {
				listeners.get(i).close();
			} catch (Exception e) {
				log.log(Level.WARNING, "Error closing listener [" + listeners.get(i) + "]", e);
			}
		}
		listeners.clear();
	}
}
