// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import java.io.IOException;

public interface HttpResourceResolver {
	/**
	 * The resource at finalPath, or null when there is none.
	 */
	HttpResource resolveResource(String finalPath, int bufferSize) throws IOException;
}
