// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A resource found by an HttpResourceResolver, written once to a response.
 */
public interface HttpResource extends Closeable {
	void writeTo(OutputStream out) throws IOException;
}
