/*
 * Supplies Velocity with template text from a single Java module. Each named resource is opened
 * through Module.getResourceAsStream and wrapped in a reader. The loader takes no configuration
 * and reports every resource as unchanged, with a last-modified time fixed when it is built, so a
 * template once loaded is never seen as stale.
 */
package org.evdevia.http.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleResourceLoader extends ResourceLoader {
	private static final Logger log= LoggerFactory.getLogger(ModuleResourceLoader.class);

	/**
	 * Construction time in milliseconds, returned by getLastModified for every resource.
	 */
	private final long timestamp;
	
	private final Module module;

	public ModuleResourceLoader(Module module) {
		this.module = module;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public void init(ExtProperties configuration) {
	}

	@Override
	public Reader getResourceReader(String source, String encoding)
			throws ResourceNotFoundException {
		InputStream inputStream;
		try {
			inputStream = module.getResourceAsStream(source);
		} catch (IOException e) {
			throw new ResourceNotFoundException("I/O error fetching resource ["
					+ source + "]", e);
		}
		// A resource the module does not contain yields null after a warning, rather than an
		// exception.
		if (inputStream == null) {
			log.warn(String
					.format("ClassLoaderResourceLoader.getResourceReader(%s, %s): inputStream NULL, returning NULL",
							source, encoding));
			return null;
		}
		Reader reader;
		if (encoding == null) {
			reader = new InputStreamReader(inputStream);
		} else {
			// An encoding name the JVM does not recognise falls back to the platform default
			// charset instead of failing the read.
			try {
				reader = new InputStreamReader(inputStream, encoding);
			} catch (UnsupportedEncodingException e) {
				log.warn(String
						.format("ClassLoaderResourceLoader.getResourceReader(%s): Failed to get InputStreamReader for encoding='%s', using default encoding",
								source, encoding));
				reader = new InputStreamReader(inputStream);
			}
		}
		return reader;
	}

	@Override
	public boolean isSourceModified(Resource resource) {
	    return false;
	}

	@Override
	public long getLastModified(Resource resource) {
		return timestamp;
	}
}
