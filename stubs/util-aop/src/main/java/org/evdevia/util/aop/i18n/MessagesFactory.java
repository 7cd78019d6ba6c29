// Stand-in for the maker's module org.evdevia.util.aop, which can't be had: only the members this project calls.
package org.evdevia.util.aop.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class MessagesFactory {
	private MessagesFactory() {
	}

	/**
	 * Reads UTF-8 properties from module: path_lang_COUNTRY.properties, path_lang.properties and
	 * path.properties, most specific first; missing files are skipped.
	 */
	public static Messages newMessages(Locale locale, Module module, String path) {
		final List<String> names = new ArrayList<>();
		if (!locale.getLanguage().isEmpty()) {
			if (!locale.getCountry().isEmpty())
				names.add(path + "_" + locale.getLanguage() + "_" + locale.getCountry());
			names.add(path + "_" + locale.getLanguage());
		}
		names.add(path);
		final List<Properties> bundles = new ArrayList<>();
		for (String name : names) {
			try (InputStream is = module.getResourceAsStream(name + ".properties")) {
				if (is != null) {
					final Properties p = new Properties();
					p.load(new InputStreamReader(is, StandardCharsets.UTF_8));
					bundles.add(p);
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Error reading messages [" + name + "]", e);
			}
		}
		return new Messages(bundles);
	}
}
