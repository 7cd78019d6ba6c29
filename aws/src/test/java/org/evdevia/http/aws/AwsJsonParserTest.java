package org.evdevia.http.aws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AwsJsonParserTest {

	@Test
	void parsesNestedValuesAndNumberKinds() throws ParseException {
		final Map<String, ?> o = AwsJsonParser.parseObject(
				" {\"a\" : 1,\n\"b\":[true,false,null,-2.5,1e3,2.5E+2,-7,\"x\"],\"c\":{\"d\":{}},\"e\":[],\"f\":[[0]]} ");
		assertEquals(Map.of("a", 1L, "b", Arrays.asList(true, false, null, -2.5, 1000.0, 250.0, -7L, "x"), "c", Map.of("d", Map.of()), "e",
				List.of(), "f", List.of(List.of(0L))), o);
		assertEquals("a\n\t\"\\/\u00e9", AwsJsonParser.parse("\"a\\n\\t\\\"\\\\\\/\\u00e9\""));
	}

	@Test
	void turnsStringsAtSecretPathsIntoDecodedSecrets() throws ParseException {
		final Map<String, ?> o = AwsJsonParser.parseObject("{\"a\":{\"b\":\"AAEC\",\"c\":\"AAEC\"},\"b\":\"AAEC\"}", Set.of("a.b"));
		final Map<String, ?> a = JsonHelper.subObject(o, "a");
		assertArrayEquals(new byte[] { 0, 1, 2 }, ((AwsSecret) a.get("b")).getSecret());
		assertEquals("AAEC", a.get("c"));
		assertEquals("AAEC", o.get("b"));
	}

	@Test
	void rejectsMalformedInput() {
		assertThrows(ParseException.class, () -> AwsJsonParser.parse(""));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse(","));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("\"abc"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("\"\\x\""));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("\"a\u0001\""));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("nullx"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("-"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("."));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("1e"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("1e+"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("{\"a\":1"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("[1"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("1]"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("{\"a\"}"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parse("{1:2}"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parseObject("[]"));
		assertThrows(ParseException.class, () -> AwsJsonParser.parseArray("{}"));
	}
}
