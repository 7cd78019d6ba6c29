// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
package org.evdevia.svc.api;

public interface ComponentManager {
	/**
	 * Publishes the registry's pending additions and removals.
	 */
	void commit();
}
