package org.evdevia.http.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.sec.HttpLoginService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VelocityServletTest {
	private static final String[] KEYS = { "test.request", "org.evdevia.login::Locale", "org.evdevia.login::TimeZone" };
	/** What the serving thread still has bound under KEYS once /pages/* returned. */
	private static final BlockingQueue<String> LEFT_BOUND = new LinkedBlockingQueue<>();
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static Server server;
	private static String base;

	/** Lets templates read the thread-locals as $bound.get(key). */
	public static class Bound {
		public Object get(String key) {
			// Reads the binding of the thread that renders the template, so a template shows what
			// is bound while the render is running.
			return ThreadLocalManager.getResource(key);
		}
	}

	/** Logs in whoever the X-User header names, as a German user in New York. */
	static class HeaderLogin implements HttpLoginService {
		@Override
		public Principal getLoginPrincipal(HttpServletRequest req) {
			// With no X-User header nobody is logged in, so locale and time zone fall back to the
			// query or the request, as localeAndTimeZoneComeFromQueryElseRequest expects.
			final String user = req.getHeader("X-User");
			return user == null ? null : () -> user;
		}

		@Override
		public Locale getLocale(Principal principal) {
			return Locale.GERMANY;
		}

		@Override
		public TimeZone getTimeZone(Principal principal) {
			return TimeZone.getTimeZone("America/New_York");
		}
	}

	/**
	 * The two flags map to error output as the error test shows: false/false gives the message and
	 * stack, false/null gives the message only, and null/null gives neither, so null hides the
	 * detail.
	 */
	private static VelocityServlet servlet(Boolean hideExceptionMessage, Boolean hideStackTraces) {
		final VelocityEngineFactory factory = new VelocityEngineFactory();
		factory.setModuleHint(VelocityServletTest.class);
		final VelocityServlet servlet = new VelocityServlet();
		servlet.setEngineFactory(factory);
		servlet.setResourcePath("/tmpl/");
		servlet.setHideExceptionMessage(hideExceptionMessage);
		servlet.setHideStackTraces(hideStackTraces);
		return servlet;
	}

	@BeforeAll
	static void start() throws Exception {
		final VelocityServlet pages = servlet(false, false);
		pages.setDefaultTemplate("index.vm");
		pages.setMessagesPath("/msg/texts");
		pages.setGenerateNonce(true);
		pages.setRequestThreadLocalKey(KEYS[0]);
		// Shows up as "private, max-age=60" plus an Expires header more than 50 seconds ahead for
		// templates the nocache regex does not fully match.
		pages.setMaxAgeSeconds(60);
		// "index" is found in index.vm but does not match it whole, so index.vm stays cacheable.
		pages.setNocacheRegex(Pattern.compile("tl\\.vm|index"));
		pages.setSingletons(Map.of("app", "Demo", "bound", new Bound()));
		pages.setAdditionalHeaders(Map.of("X-Frame-Options", "DENY"));
		pages.setLoginService(new HeaderLogin());
		final Filter leftBound = (req, resp, chain) -> {
			try {
				// The finally block runs even when rendering throws, so it captures the thread
				// state after the servlet has finished. The strip call drops the trailing blank,
				// so three unbound keys give "null null null".
				chain.doFilter(req, resp);
			} finally {
				final StringBuilder sb = new StringBuilder();
				for (String key : KEYS)
					sb.append(ThreadLocalManager.getResource(key)).append(' ');
				LEFT_BOUND.add(sb.toString().strip());
			}
		};
		final ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(pages), "/pages/*");
		context.addServlet(new ServletHolder(servlet(false, null)), "/nostack/*");
		context.addServlet(new ServletHolder(servlet(null, null)), "/plain/*");
		context.addFilter(new FilterHolder(leftBound), "/pages/*", EnumSet.of(DispatcherType.REQUEST));
		server = new Server();
		// No port is set, so Jetty picks a free one, which getLocalPort reads only after start.
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static HttpRequest.Builder at(String path) {
		return HttpRequest.newBuilder(URI.create(base + path));
	}

	private static HttpRequest.Builder post(String path, String contentType, String body) {
		return at(path).header("Content-Type", contentType).POST(BodyPublishers.ofString(body));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), BodyHandlers.ofString());
	}

	/** The body of a response that must be 200, without the template's trailing blank and newline. */
	private static String ok(HttpRequest.Builder request) throws Exception {
		final HttpResponse<String> resp = send(request);
		assertEquals(200, resp.statusCode(), resp.body());
		return resp.body().strip();
	}

	@Test
	void localeAndTimeZoneComeFromQueryElseRequest() throws Exception {
		final HttpResponse<String> resp = send(at("/pages/").header("Accept-Language", "de-DE"));
		assertEquals(200, resp.statusCode());
		// Spaces are removed and the value lowercased so that spellings such as "text/html;
		// charset=UTF-8" compare equal.
		assertEquals("text/html;charset=utf-8", resp.headers().firstValue("Content-Type").orElse("").replace(" ", "").toLowerCase());
		// With no query and no login, the locale comes from Accept-Language and the zone is the
		// JVM default. In de_DE the number 1.5 is formatted as "1,50".
		assertEquals("de_DE Hallo " + TimeZone.getDefault().getID() + " 1,50 /x?locale=de-DE Demo true", resp.body().strip());
		assertEquals("en_GB Hello Asia/Tokyo 1.50 /x?locale=en-GB Demo true",
				ok(at("/pages/index.vm?locale=en-GB&tz=Asia/Tokyo").header("Accept-Language", "de-DE")));
	}

	@Test
	void loginLocaleAndTimeZoneWinOverQuery() throws Exception {
		assertEquals("de_DE Hallo America/New_York 1,50 /x?locale=de-DE Demo true",
				ok(at("/pages/index.vm?locale=en-GB&tz=Asia/Tokyo").header("X-User", "anna")));
	}

	@Test
	void cachingAndAdditionalHeaders() throws Exception {
		final HttpHeaders cached = send(at("/pages/index.vm")).headers();
		assertEquals("private, max-age=60", cached.firstValue("Cache-Control").orElse(null));
		final ZonedDateTime expires = ZonedDateTime.parse(cached.firstValue("Expires").orElseThrow(), DateTimeFormatter.RFC_1123_DATE_TIME);
		// The check uses 50 rather than 60 seconds to leave slack for the time between rendering
		// and this assertion.
		assertTrue(expires.isAfter(ZonedDateTime.now().plusSeconds(50)), expires.toString());
		assertEquals("DENY", cached.firstValue("X-Frame-Options").orElse(null));
		// tl.vm matches the nocache regex whole, so it gets a no-cache header instead of max-age.
		assertTrue(send(at("/pages/tl.vm")).headers().firstValue("Cache-Control").orElse("").startsWith("no-cache"));
	}

	@Test
	void errorsGiveStatusAndOnlyTheDetailsAllowed() throws Exception {
		assertEquals(404, send(at("/pages/missing.vm")).statusCode());
		final HttpResponse<String> full = send(at("/pages/fail.vm"));
		final HttpResponse<String> noStack = send(at("/nostack/fail.vm"));
		final HttpResponse<String> hidden = send(at("/plain/fail.vm"));
		for (HttpResponse<String> resp : List.of(full, noStack, hidden))
			assertEquals(500, resp.statusCode(), resp.uri().toString());
		// The full servlet shows both the exception text and the stack frames ("at org."). The
		// nostack servlet shows only the text, and the plain servlet shows neither.
		assertTrue(full.body().contains("For input string") && full.body().contains("at org."), full.body());
		assertTrue(noStack.body().contains("For input string") && !noStack.body().contains("at org."), noStack.body());
		assertFalse(hidden.body().contains("input string") || hidden.body().contains("parseInt"), hidden.body());
	}

	@Test
	void postsFormsOnlyRenderAndOthersFail() throws Exception {
		final String form = "application/x-www-form-urlencoded";
		// URL-encoded bodies are decoded as UTF-8, so J%C3%BCrgen renders as Jürgen at the end of
		// the page.
		assertTrue(ok(post("/pages/index.vm", form, "name=Ada")).endsWith(" Ada"));
		assertTrue(ok(post("/pages/index.vm", form + "; charset=UTF-8", "name=J%C3%BCrgen")).endsWith(" J\u00fcrgen"));
		// A multipart post fails with 500 and "unimplemented", while any other non-form content
		// type is refused with 405.
		final HttpResponse<String> multipart = send(post("/pages/index.vm", "multipart/form-data; boundary=xyz", "--xyz--\r\n"));
		assertEquals(500, multipart.statusCode());
		assertTrue(multipart.body().contains("unimplemented"), multipart.body());
		assertEquals(405, send(post("/pages/index.vm", "text/plain", "name=Ada")).statusCode());
	}

	@Test
	void threadLocalsBoundDuringRequestOnly() throws Exception {
		LEFT_BOUND.clear();
		assertEquals("/pages/tl.vm fr Asia/Tokyo", ok(at("/pages/tl.vm?locale=fr&tz=Asia/Tokyo")));
		send(at("/pages/fail.vm")); // a render that throws must unbind as well
		// Exactly two entries are expected, one from tl.vm and one from fail.vm. poll waits up to
		// five seconds because the filter's finally block may run after the client already has its
		// response.
		for (int i = 0; i < 2; i++)
			assertEquals("null null null", LEFT_BOUND.poll(5, TimeUnit.SECONDS));
	}
}
