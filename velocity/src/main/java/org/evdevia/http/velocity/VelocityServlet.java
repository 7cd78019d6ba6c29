/*
 * Serves GET requests and form POST requests by rendering a Velocity template chosen from the
 * request's resolved path. doGet and doPost can bind the request to a thread-local slot.
 * processRequest then builds a per-request context holding the locale, time zone, tools, messages
 * and services. renderResponse merges the template into memory, then sets content type and cache
 * headers and writes the body. A missing template becomes a 404 and any other throwable a 500,
 * with the error text governed by the hide flags.
 */
package org.evdevia.http.velocity;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.aop.i18n.MessagesFactory;
import org.evdevia.util.http.AbstractResourceSerlvlet;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.ResponseHelper;
import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.http.ctxt.HttpContext;
import org.evdevia.util.http.sec.HttpCheckLoginHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.PageTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityServlet extends AbstractResourceSerlvlet {
	private static final long serialVersionUID=1064988477221345796L;
	private static final Logger log=LoggerFactory.getLogger(VelocityServlet.class);

	private static final DateTimeFormatter RFC822_DF=DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private static final ZoneId UTC_ZONE=ZoneId.of("UTC");

	private HttpLoginService loginService;
	private PageTokenService pageTokenService;
	private VelocityEngineFactory engineFactory;
	/**
	 * Engine used for every template. It is set directly, or created from engineFactory when the
	 * factory is set first.
	 */
	private VelocityEngine engine;
	private String defaultTemplate;
	/**
	 * Charset used to read templates and to encode the response, and named in the Content-Type
	 * header; defaults to UTF-8.
	 */
	private String templateEncoding;
	private String messagesPath;
	/**
	 * Prefix joined to the template path by plain concatenation, with no separator added.
	 */
	private String resourcePath;
	private HttpContext httpContext;
	/**
	 * Response cache lifetime; zero or a negative value sends no-cache headers instead.
	 */
	private int maxAgeSeconds;
	/**
	 * Template paths that this pattern matches in full get no-cache headers even when
	 * maxAgeSeconds is positive.
	 */
	private Pattern nocacheRegex;
	/**
	 * When set, the current request is bound under this key in ThreadLocalManager for the span of
	 * doGet or doPost.
	 */
	private String requestThreadLocalKey;
	/**
	 * A null generateNonce means no nonce. A null hideStackTraces or hideExceptionMessage counts
	 * as hiding.
	 */
	private Boolean generateNonce;
	private Boolean hideStackTraces;
	private Boolean hideExceptionMessage;

	/**
	 * Shared values copied into every request context.
	 */
	private Map<String,Object> singletons;

	public VelocityServlet() {
		this.templateEncoding = "UTF-8";
	}

	/**
	 * Shared by all requests; source of the RequestNonce value.
	 */
	private final Random random = new SecureRandom();

	@Override
	public String getServletInfo() {
		return "VelocityServlet[" + resourcePath + "]";
	}


	/**
	 * Called once per request. The returned context holds the Tools instance whose thread-local
	 * bindings the caller must release through destroy.
	 */
	protected Context buildInitialContext(HttpServletRequest req) {
		final Map<String,Object> singletonsParam;
		if (singletons == null)
			singletonsParam = new HashMap<>();
		else
			singletonsParam = new HashMap<>(singletons);
		// Copying keeps values that this method or a template puts into the context out of the
		// shared singletons map.
		Context context= new VelocityContext(singletonsParam);
		if (generateNonce != null && generateNonce) {
			context.put("RequestNonce", ""+Math.abs(random.nextInt()));
		}
		context.put("req", req);
		Locale locale = null;
		TimeZone timeZone = null;
		// Locale and time zone come first from the login service, then from the "locale" and "tz"
		// query parameters, then from the request locale and the JVM default zone. For example,
		// with no login service and "?tz=Europe/Paris", the locale is the request locale and the
		// zone is Paris.
		if (loginService != null) {
			locale = HttpCheckLoginHelper.getLoginLocale(loginService, req);
			timeZone = HttpCheckLoginHelper.getLoginTimeZone(loginService, req);
		}
		if (locale == null) {
			String loc_s = UrlHelper.getStringParameter(req.getQueryString(), "locale");
			if (loc_s != null)
				locale = LocaleHelper.localeFromXsLanguage(loc_s);
		}
		if (locale == null)
			locale = req.getLocale();
		if (timeZone == null) {
			String tz_s = UrlHelper.getStringParameter(req.getQueryString(), "tz");
			// TimeZone.getTimeZone returns GMT for an id it does not recognise rather than null,
			// so the default-zone fallback never applies to such a value.
			if (tz_s != null)
				timeZone = TimeZone.getTimeZone(tz_s);
		}
		if (timeZone == null)
			timeZone = TimeZone.getDefault();

		context.put("locale", locale);
		context.put("timeZone", timeZone);
		Tools tools = new Tools(locale);
		context.put("tools", tools);

		if (messagesPath != null) {
			// Messages are looked up in the engine factory's module when a factory is set,
			// otherwise in this servlet class's module.
			Module module = engineFactory != null ? engineFactory.getModule() : VelocityServlet.class.getModule();
			Messages i18n = MessagesFactory.newMessages(locale, module, messagesPath);
			context.put("i18n", i18n);
		}
		if (loginService != null)
			context.put("loginService", loginService);
		if (pageTokenService != null)
			context.put("pageTokenService", pageTokenService);

		// These bindings are made last, after the context is complete; processRequest releases
		// them through tools.destroy.
		tools.bindLoginLocale();
		tools.bindLoginTimeZone(timeZone);
		
		return context;
	}

	protected void processRequest(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException,
			IOException {
		String resolvedPath = RequestHelper.getResolvedPath(req);
		Context context = buildInitialContext(req);

		log.info("Processing request to [{}].", RequestHelper.getRequestUrl(req));
		
		try {
			renderResponse(context, resolvedPath, resp);
		} finally {
			// Unbinding goes through whatever object $tools now holds. If a template put something
			// else there, destroy is skipped and the bindings stay.
			Object tools_o = context.get("tools");
			if (tools_o instanceof Tools) {
				Tools tools = (Tools) tools_o;
				tools.destroy();
			} else {
				log.warn("$tools has been replaced during the course of a velocity request, some thread locals may remain bound.");
			}
		}
	}

	protected void renderResponse(Context context, String resolvedPath,
			HttpServletResponse resp) throws IOException {
		// An empty or missing resolved path selects defaultTemplate. For example, resourcePath
		// "/tpl" with path "/a.vm" gives "/tpl/a.vm".
		String templatePath = resolvedPath;
		if (templatePath == null || templatePath.isEmpty())
			templatePath = defaultTemplate;
		String res = resourcePath == null ? templatePath : resourcePath
				+ templatePath;
		// A template the engine cannot find raises ResourceNotFoundException, which doGet and
		// doPost turn into a 404.
		Template tmpl = engine.getTemplate(res, templateEncoding);
		// Rendered before the output stream is opened too, so that a failing template can still
		// become a 500 through sendError.
		StringWriter body = new StringWriter();
		tmpl.merge(context, body);

		Writer writer = new OutputStreamWriter(resp.getOutputStream(), templateEncoding);
		try {
			String mimeType = "text/html";
			if (httpContext != null) {
				// The mime type is guessed from the template path, falling back to text/html.
				String autoMimeType = httpContext.getMimeType(templatePath);
				if (autoMimeType != null) {
					mimeType = autoMimeType;
				}
			}
			// Headers are set before the body is written, because they cannot change once output
			// is committed.
			resp.setContentType(mimeType + "; charset=" + templateEncoding);
			propagateAdditionalHeaders(resp, templatePath, mimeType);
			// For example, maxAgeSeconds 3600 on a path the nocache pattern does not match sets
			// Expires to one hour from now in UTC and Cache-Control to "private, max-age=3600". A
			// matching path drops to the no-cache branch.
			int maxAgeSecs = maxAgeSeconds;
			if (maxAgeSecs > 0) {
				if (nocacheRegex != null && nocacheRegex.matcher(templatePath).matches())
					maxAgeSecs = 0;
			}
			if (maxAgeSecs <= 0) {
				ResponseHelper.setNoCacheHeaders(resp);
			} else {
				ZonedDateTime now = ZonedDateTime.now(UTC_ZONE);
				resp.setHeader("Expires", RFC822_DF.format(now.plus(maxAgeSeconds, ChronoUnit.SECONDS)));
				resp.setHeader("Cache-Control", "private, max-age=" + maxAgeSeconds);
			}
			writer.write(body.toString());
			writer.flush();
		} finally {
			try {
				// A failure while closing is only logged, so it cannot mask an exception already
				// thrown from the try block.
				writer.close();
			} catch (final IOException e) {
				log.warn("Error closing servlet output stream writer for template [" + templatePath + "]", e);
			}
		}
	}

	protected void processMutiPartPost(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException,
			IOException {
		// This ServletException reaches doPost's Throwable handler and becomes a 500.
		throw new ServletException("Processing of multipart/form-data POST request is unimplemented.");
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// The request is bound before processing and unbound in finally, so the slot is
			// cleared however processing ends.
			if (requestThreadLocalKey != null)
				ThreadLocalManager.bindResource(requestThreadLocalKey, req);
			processRequest(req, resp);
		} catch (ResourceNotFoundException e) {
			logException("doGet", e);
			// When getWriteAnyMessage is true, which is the default, only the status is sent; when
			// it is false, createResponseText supplies the message.
			if (getWriteAnyMessage())
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			else
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, createResponseText(e));
		} catch (Throwable e) {
			// Any throwable other than a missing resource, errors included, becomes a 500.
			logException("doGet", e);
			if (getWriteAnyMessage())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			else
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, createResponseText(e));
		} finally {
			if (requestThreadLocalKey != null)
				ThreadLocalManager.unbindResource(requestThreadLocalKey);
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			if (requestThreadLocalKey != null)
				ThreadLocalManager.bindResource(requestThreadLocalKey, req);
			// Only the media type before any parameter, such as "; charset=UTF-8" or "; boundary=",
			// is compared; anything else goes to super.doPost.
			final String contentType = req.getContentType();
			// For example, "application/x-www-form-urlencoded; charset=UTF-8" becomes
			// "application/x-www-form-urlencoded". A null content type goes to super.doPost.
			final String mediaType = contentType == null ? null : contentType.split(";", 2)[0].strip();
			if ("application/x-www-form-urlencoded".equals(mediaType))
				processRequest(req, resp);
			else if ("multipart/form-data".equals(mediaType))
				processMutiPartPost(req, resp);
			else
				super.doPost(req, resp);
		} catch (ResourceNotFoundException e) {
			logException("doPost", e);
			if (getWriteAnyMessage())
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			else
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, createResponseText(e));
		} catch (Throwable e) {
			logException("doPost", e);
			if (getWriteAnyMessage())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			else
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, createResponseText(e));
		} finally {
			if (requestThreadLocalKey != null)
				ThreadLocalManager.unbindResource(requestThreadLocalKey);
		}
	}	

	private String createResponseText(Throwable e) {
		// The stack trace is left out unless hideStackTraces is explicitly false; the class name
		// and message appear either way.
		boolean hideStack = hideStackTraces == null || hideStackTraces == true; 
		// ISO-8601 local time with offset, so the error text can be matched against log entries.
		String timeStr = OffsetDateTime.now().toString();
		if (e == null)
			return "[" + timeStr + "] No available exception \n - please contact your application administrator.";
		String eName = e.getClass().getSimpleName();
		String eMessage = e.getMessage();
		if (hideStack)
			return "[" + timeStr + "] Got [" + eName + "]: '" + eMessage + "'\n - please contact your application administrator.";
		
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String eStacktrace = sw.toString();
		return "[" + timeStr + "] Got [" + eName + "]: '" + eMessage + "'\n" + eStacktrace;
	}
	
	private void logException(String where, Throwable e) {
		String name = e.getClass().getSimpleName();
        // The log line has two placeholders, so SLF4J treats the trailing throwable as the logged
        // exception and prints its stack trace.
        log.error("VelocityServlet.{}(): Swallowing {}:", new Object[]{where, name, e});
	}	
	
	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public HttpLoginService getLoginService() {
		return loginService;
	}

	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}

	public PageTokenService getPageTokenService() {
		return pageTokenService;
	}

	public void setPageTokenService(PageTokenService pageTokenService) {
		this.pageTokenService = pageTokenService;
	}

	public VelocityEngineFactory getEngineFactory() {
		return engineFactory;
	}

	public void setEngineFactory(VelocityEngineFactory engineFactory) {
		this.engineFactory = engineFactory;
		// An engine is created only if none is set yet. A later setEngine replaces it, while
		// setEngineFactory after setEngine keeps the existing engine.
		if (this.engineFactory != null && this.engine == null)
			this.engine = engineFactory.newVelocityEngine();
	}

	public VelocityEngine getEngine() {
		return engine;
	}

	public void setEngine(VelocityEngine engine) {
		this.engine = engine;
	}

	public String getDefaultTemplate() {
		return defaultTemplate;
	}

	public void setDefaultTemplate(String defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}

	public String getTemplateEncoding() {
		return templateEncoding;
	}

	public void setTemplateEncoding(String templateEncoding) {
		this.templateEncoding = templateEncoding;
	}

	public String getMessagesPath() {
		return messagesPath;
	}

	public void setMessagesPath(String messagesPath) {
		this.messagesPath = messagesPath;
	}

	public Map<String,Object> getSingletons() {
		return singletons;
	}

	public void setSingletons(Map<String,Object> singletons) {
		this.singletons = singletons;
	}

	public synchronized void setMaxAgeSeconds(int seconds) {
		this.maxAgeSeconds = seconds;
	}

	public synchronized int getMaxAgeSeconds() {
		return this.maxAgeSeconds;
	}

	public Pattern getNocacheRegex() {
		return nocacheRegex;
	}

	public void setNocacheRegex(Pattern nocacheRegex) {
		this.nocacheRegex = nocacheRegex;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}

    public void setRequestThreadLocalKey(String requestThreadLocalKey) {
        this.requestThreadLocalKey = requestThreadLocalKey;
    }

    public void setGenerateNonce(Boolean generateNonce) {
        this.generateNonce = generateNonce;
    }

	public void setHideExceptionMessage(Boolean hideExceptionMessage) {
		this.hideExceptionMessage = hideExceptionMessage;
	}

	public boolean getWriteAnyMessage() {
		// True unless hideExceptionMessage is explicitly false, and true makes the error handlers
		// send only the status code.
		return hideExceptionMessage == null || hideExceptionMessage == true;
	}

	public void setHideStackTraces(Boolean hideStackTraces) {
		this.hideStackTraces = hideStackTraces;
	}
}
