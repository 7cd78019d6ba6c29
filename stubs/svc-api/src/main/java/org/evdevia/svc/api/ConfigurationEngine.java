// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
package org.evdevia.svc.api;

import java.util.function.Consumer;

public interface ConfigurationEngine {
	/**
	 * Delivers the current configuration of pid at once and again on every change, until the
	 * returned handle is closed.
	 */
	AutoCloseable listen(String pid, Consumer<ConfigWrapper> listener);
}
