package org.evdevia.http.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	private static final Path W2UI = Path.of("../w2ui/node_modules/w2ui");
	private final HttpClient client = HttpClient.newHttpClient();

	private HttpResponse<byte[]> get(Main main, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + main.getPort() + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void servesW2uiAsConfiguredUntilStopped(@TempDir Path configDir) throws Exception {
		final Main main = Main.start(0, configDir);
		try {
			HttpResponse<byte[]> resp = get(main, "/jslibs/w2ui/w2ui-2.0.js");
			assertEquals(200, resp.statusCode());
			assertArrayEquals(Files.readAllBytes(W2UI.resolve("w2ui-2.0.min.js")), resp.body());
			assertEquals("max-age=3600", resp.headers().firstValue("Cache-Control").orElse(null));

			final Path config = configDir.resolve("org.evdevia.http.w2ui.properties");
			// A bad value is only logged: the next change is still delivered.
			Files.writeString(config, "maxAgeSeconds=abc\n");
			Thread.sleep(1000);
			Files.writeString(config, "minified=false\nmaxAgeSeconds=60\n");
			for (int i = 0; i < 100 && !resp.headers().firstValue("Cache-Control").orElse("").equals("max-age=60"); i++) {
				Thread.sleep(100);
				resp = get(main, "/jslibs/w2ui/w2ui-2.0.js");
			}
			assertEquals("max-age=60", resp.headers().firstValue("Cache-Control").orElse(null));
			assertArrayEquals(Files.readAllBytes(W2UI.resolve("w2ui-2.0.js")), resp.body());
			assertEquals(404, get(main, "/jslibs/w2ui/none.js").statusCode());

			main.stopComponents();
			assertEquals(404, get(main, "/jslibs/w2ui/w2ui-2.0.js").statusCode());
		} finally {
			main.stop();
		}
	}

	@Test
	void velocityPageRendersInTheAskedLanguageAndShowsThePostedForm(@TempDir Path configDir) throws Exception {
		final Main main = Main.start(0, configDir);
		try {
			final String page = new String(get(main, "/pages/?locale=de&tz=Asia/Tokyo").body(), "UTF-8");
			assertTrue(page.contains("<title>Velocity-Beispiel</title>") && page.contains("Asia/Tokyo") && page.contains("1.234.567,89")
					&& page.contains("/jslibs/w2ui/w2ui-2.0.js"), page);
			final HttpResponse<String> posted = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + main.getPort() + "/pages/"))
					.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
					.POST(HttpRequest.BodyPublishers.ofString("name=Zo%C3%AB+%3Cb%3E")).build(), HttpResponse.BodyHandlers.ofString());
			assertTrue(posted.body().contains(": Zoë &lt;b>"), posted.body());
		} finally {
			main.stop();
		}
	}
}
