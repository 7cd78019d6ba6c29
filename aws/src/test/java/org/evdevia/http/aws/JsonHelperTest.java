package org.evdevia.http.aws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JsonHelperTest {

	@Test
	void encodesEscapedAndParsesBack() throws ParseException {
		final Map<String, Object> m = new LinkedHashMap<>();
		m.put("q\"k", "a\"b\\c\nd\te\r\u0001/\u00e9");
		m.put("n", 1L);
		m.put("d", -2.5);
		m.put("t", true);
		m.put("z", null);
		m.put("l", Arrays.asList(1L, "x", null, List.of()));
		m.put("o", Map.of());
		final String json = JsonHelper.encodeObject(m);
		assertEquals("{\"q\\\"k\":\"a\\\"b\\\\c\\nd\\te\\r\\u0001/\u00e9\",\"n\":1,\"d\":-2.5,\"t\":true,\"z\":null,\"l\":[1,\"x\",null,[]],\"o\":{}}",
				json);
		assertEquals(m, AwsJsonParser.parseObject(json));

		final String secretJson = JsonHelper.encodeObject(Map.of("s", AwsSecret.ofBytes(new byte[] { 0, 1, 2 })));
		assertEquals("{\"s\":\"AAEC\"}", secretJson);
		assertArrayEquals(new byte[] { 0, 1, 2 }, JsonHelper.secretFromObject(AwsJsonParser.parseObject(secretJson, Set.of("s")), "s").getSecret());
	}

	@Test
	void pathGettersWalkNestedObjects() throws ParseException {
		final Map<String, ?> kv = AwsJsonParser.parseObject("{\"a\":{\"b\":{\"s\":\"x\",\"n\":3}},\"w\":\"y\"}");
		assertEquals("x", JsonHelper.stringFromObjectPath(kv, "a.b.s"));
		assertEquals("y", JsonHelper.stringFromObjectPath(kv, "w"));
		assertEquals(3L, JsonHelper.numberFromObjectPath(kv, "a.b.n"));
		assertNull(JsonHelper.stringFromObjectPath(kv, "a.q.s"));
		assertNull(JsonHelper.numberFromObjectPath(kv, "q.b.n"));
		assertNull(JsonHelper.stringFromObjectPath(kv, "w.s"));
		assertNull(JsonHelper.numberFromObjectPath(kv, "a.b.s"));
		assertNull(JsonHelper.stringFromObjectPath(kv, "a.b.n"));
	}

	@Test
	void stringArrayRejectsNonStrings() throws ParseException {
		final Map<String, ?> kv = AwsJsonParser.parseObject("{\"ok\":[\"a\",null],\"bad\":[\"a\",1],\"no\":\"a\"}");
		assertEquals(Arrays.asList("a", null), JsonHelper.stringArray(kv, "ok"));
		assertNull(JsonHelper.stringArray(kv, "bad"));
		assertNull(JsonHelper.stringArray(kv, "no"));
	}
}
