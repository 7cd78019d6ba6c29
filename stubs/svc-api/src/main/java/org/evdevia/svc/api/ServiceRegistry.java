// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
package org.evdevia.svc.api;

/**
 * Services registered by name and type; changes stay pending until ComponentManager.commit().
 */
public interface ServiceRegistry {
	<T> void addService(String name, Class<T> type, T service);

	<T> void removeService(String name, Class<T> type, T service);
}
