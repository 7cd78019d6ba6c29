// Stand-in for the maker's module org.evdevia.util.http, which can't be had: only the members this project calls.
package org.evdevia.util.http;

import java.util.Locale;

/**
 * Locales as XML Schema language values (BCP 47 tags such as "de-AT").
 */
public final class LocaleHelper {
	private LocaleHelper() {
	}

	public static String toXsLanguage(Locale locale) {
		return locale.toLanguageTag();
	}

	/**
	 * Also takes the "de_AT" form.
	 */
	public static Locale localeFromXsLanguage(String language) {
		return Locale.forLanguageTag(language.strip().replace('_', '-'));
	}
}
