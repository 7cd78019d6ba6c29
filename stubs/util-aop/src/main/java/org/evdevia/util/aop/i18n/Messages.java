// Stand-in for the maker's module org.evdevia.util.aop, which can't be had: only the members this project calls.
package org.evdevia.util.aop.i18n;

import java.util.List;
import java.util.Properties;

/**
 * Texts of one locale, looked up in the most specific bundle first; templates call get(key) as
 * $i18n.key.
 */
public class Messages {
	private final List<Properties> bundles;

	Messages(List<Properties> bundles) {
		this.bundles = bundles;
	}

	/**
	 * A key found in no bundle gives the key itself.
	 */
	public String get(String key) {
		for (Properties p : bundles) {
			final String text = p.getProperty(key);
			if (text != null)
				return text;
		}
		return key;
	}
}
