// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves resourcePath + "/" + the request's resolved path, from the delegate resolver and, when
 * fallbackToModule is set, from this servlet's module.
 */
public class ResourceServlet extends AbstractResourceSerlvlet {
	private static final long serialVersionUID = 1L;
	private static final int BUFFER_SIZE = 8192;

	private int maxAgeSeconds;
	private HttpResourceResolver delegateResolver;
	private boolean fallbackToModule = true;
	private String resourcePath = "";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		final String finalPath = resourcePath + "/" + RequestHelper.getResolvedPath(req);
		HttpResource resource = delegateResolver == null ? null : delegateResolver.resolveResource(finalPath, BUFFER_SIZE);
		if (resource == null && fallbackToModule) {
			final InputStream is = getClass().getModule().getResourceAsStream(finalPath);
			if (is != null)
				resource = new InputStreamHttpResource(is, BUFFER_SIZE);
		}
		if (resource == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try (HttpResource r = resource) {
			final String mimeType = getServletContext().getMimeType(finalPath);
			if (mimeType != null)
				resp.setContentType(mimeType);
			if (maxAgeSeconds > 0)
				resp.setHeader("Cache-Control", "max-age=" + maxAgeSeconds);
			else
				ResponseHelper.setNoCacheHeaders(resp);
			propagateAdditionalHeaders(resp, finalPath, mimeType);
			r.writeTo(resp.getOutputStream());
		}
	}

	public void setMaxAgeSeconds(int maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	public void setDelegateResolver(HttpResourceResolver delegateResolver) {
		this.delegateResolver = delegateResolver;
	}

	public void setFallbackToModule(boolean fallbackToModule) {
		this.fallbackToModule = fallbackToModule;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}
}
