// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A sign-in service, handed in by the caller; this project implements none.
 */
public interface HttpLoginService {
	/**
	 * The user logged in with this request, or null.
	 */
	Principal getLoginPrincipal(HttpServletRequest req);

	Locale getLocale(Principal principal);

	TimeZone getTimeZone(Principal principal);
}
