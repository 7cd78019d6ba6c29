// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
package org.evdevia.svc.api;

import java.util.Optional;

/**
 * What the host hands a component: its ServiceRegistry, ConfigurationEngine, ComponentManager.
 */
public interface ServiceContext {
	<T> Optional<T> getService(Class<T> type);
}
