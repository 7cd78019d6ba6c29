// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http.sec;

/**
 * A service issuing page tokens, handed in by the caller and given to templates as
 * $pageTokenService; this project calls none of its members.
 */
public interface PageTokenService {
}
