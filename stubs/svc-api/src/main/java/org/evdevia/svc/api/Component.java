// Stand-in for the maker's module org.evdevia.svc.api, which can't be had: only the members this project calls.
package org.evdevia.svc.api;

/**
 * A plug-in that a host finds with ServiceLoader, starts with its ServiceContext and stops at
 * shutdown.
 */
public interface Component {
	void start(ServiceContext context) throws Exception;

	void stop(ServiceContext context) throws Exception;
}
