/*
 * Resolves a path to a stream read from this class's own module, preferring a ".min" variant when
 * minified is set and otherwise using the plain path.
 */
package org.evdevia.http.w2ui;

import java.io.IOException;
import java.io.InputStream;

import org.evdevia.util.http.HttpResource;
import org.evdevia.util.http.HttpResourceResolver;
import org.evdevia.util.http.InputStreamHttpResource;

public class W2UIResourceResolver implements HttpResourceResolver {
	private final boolean minified;
	
	public W2UIResourceResolver(boolean minified) {
		this.minified = minified;
	}

	@Override
	public HttpResource resolveResource(String finalPath, int bufferSize) throws IOException {
		final Module module = W2UIResourceResolver.class.getModule();
		InputStream is = null;
		if (minified) {
			// try the minified variant first, e.g. w2ui.js -> w2ui.min.js
			int dpos = finalPath.lastIndexOf('.');
			// For w2ui.css this gives w2ui.min.css; with no dot, dpos is -1, so "file" becomes
			// "min.file".
			final String minPath = finalPath.substring(0, dpos+1) + "min." + finalPath.substring(dpos+1);
			is = module.getResourceAsStream(minPath);
		}
		if (is == null)
			is = module.getResourceAsStream(finalPath);
		// Reached when neither the minified path nor the plain path exists.
		if (is == null)
			return null;
		return new InputStreamHttpResource(is, bufferSize);
	}
}
