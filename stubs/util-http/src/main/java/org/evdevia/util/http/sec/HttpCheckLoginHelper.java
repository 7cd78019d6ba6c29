// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpCheckLoginHelper {
	private HttpCheckLoginHelper() {
	}

	/**
	 * The logged-in user's locale, or null when nobody is logged in.
	 */
	public static Locale getLoginLocale(HttpLoginService loginService, HttpServletRequest req) {
		final Principal principal = loginService.getLoginPrincipal(req);
		return principal == null ? null : loginService.getLocale(principal);
	}

	/**
	 * The logged-in user's time zone, or null when nobody is logged in.
	 */
	public static TimeZone getLoginTimeZone(HttpLoginService loginService, HttpServletRequest req) {
		final Principal principal = loginService.getLoginPrincipal(req);
		return principal == null ? null : loginService.getTimeZone(principal);
	}
}
