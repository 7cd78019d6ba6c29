// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies its stream in chunks of bufferSize bytes.
 */
public class InputStreamHttpResource implements HttpResource {
	private final InputStream is;
	private final int bufferSize;

	public InputStreamHttpResource(InputStream is, int bufferSize) {
		this.is = is;
		this.bufferSize = bufferSize;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		final byte[] buf = new byte[bufferSize];
		int n;
		while ((n = is.read(buf)) >= 0)
			out.write(buf, 0, n);
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
