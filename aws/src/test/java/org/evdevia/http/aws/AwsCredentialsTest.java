/*
 * Unit tests for AwsCredentials. They cover a write-then-read round trip through the profile-file
 * format, and how readFromStream treats sections, comments, blank lines and repeated keys. They
 * also check the line numbers it reports for malformed input, and the two factory methods that
 * build credentials from parsed STS and metadata JSON. fields lists every compared field in one
 * fixed order, so a whole object compares as one list.
 */
package org.evdevia.http.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AwsCredentialsTest {

	/**
	 * Feeds the string to readFromStream as UTF-8, which gives profiles by section name.
	 */
	private static Map<String, AwsCredentials> read(String s) throws IOException, ParseException {
		return AwsCredentials.readFromStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static List<Object> fields(AwsCredentials c) {
		return Arrays.asList(c.aws_access_key_id, c.aws_secret_access_key, c.aws_session_token, c.aws_security_token, c.x_principal_arn,
				c.x_security_token_expires, c.region);
	}

	@Test
	void writeThenReadGivesSameFields() throws IOException, ParseException {
		// The secret contains =, the key/value separator, so the round trip checks that the value
		// survives intact.
		final AwsCredentials c = new AwsCredentials("AK", "s/e+c=r", "session", "security", "arn:x:role/r", Instant.parse(
				"2025-12-17T19:33:20.500Z"), "eu-west-1");
		final StringWriter w = new StringWriter();
		c.write(w);
		final Map<String, AwsCredentials> m = read(w.toString());
		// write emits a single section, named default.
		assertEquals(Set.of("default"), m.keySet());
		assertEquals(fields(c), fields(m.get("default")));
	}

	@Test
	void readsSectionsSkippingCommentsAndBlankLines() throws IOException, ParseException {
		// Covers # and ; comments, blank lines, spaces around = and inside the section brackets, a
		// commented-out key, a repeated key where the later value wins, and an empty section that
		// still appears, with every field null.
		final Map<String, AwsCredentials> m = read("# c\n; c\n\n[default]\naws_access_key_id = AK1\n  region=eu-central-1  \n\n"
				+ "[ prod ]\n# aws_access_key_id=AKX\naws_access_key_id=AK2\naws_access_key_id=AK3\n[empty]\n");
		assertEquals(Set.of("default", "prod", "empty"), m.keySet());
		assertEquals(Arrays.asList("AK1", null, null, null, null, null, "eu-central-1"), fields(m.get("default")));
		assertEquals(Arrays.asList("AK3", null, null, null, null, null, null), fields(m.get("prod")));
		assertEquals(Arrays.asList(null, null, null, null, null, null, null), fields(m.get("empty")));
	}

	@Test
	void reportsLineOfParseErrors() {
		assertEquals(3, assertThrows(ParseException.class, () -> read("[default]\n\nnot a key\n")).getErrorOffset());
		assertEquals(2, assertThrows(ParseException.class, () -> read("# c\nregion=x\n[default]\n")).getErrorOffset());
	}

	@Test
	void mapsStsAndMetaDataResponses() throws ParseException {
		final Map<String, ?> sts = AwsJsonParser.parseObject("{\"AssumeRoleWithWebIdentityResponse\":{\"AssumeRoleWithWebIdentityResult\":{"
				+ "\"Credentials\":{\"AccessKeyId\":\"AK\",\"SecretAccessKey\":\"SK\",\"SessionToken\":\"TOK\",\"Expiration\":1766000000.5},"
				+ "\"AssumedRoleUser\":{\"Arn\":\"arn:r\"}}}}");
		// SessionToken lands in aws_security_token rather than aws_session_token, the fractional
		// epoch Expiration is cut to whole seconds, and region is the first argument.
		assertEquals(Arrays.asList("AK", "SK", null, "TOK", "arn:r", Instant.ofEpochSecond(1766000000L), "r1"), fields(AwsCredentials
				.ofAssumeRoleWithWebIdentityResponse("r1", sts)));

		final Map<String, ?> md = AwsJsonParser.parseObject(
				"{\"Code\":\"Success\",\"AccessKeyId\":\"AK\",\"SecretAccessKey\":\"SK\",\"Token\":\"T\",\"Expiration\":\"2025-12-17T19:33:20Z\"}");
		// Token also goes to aws_security_token, Expiration is read as an ISO-8601 instant, and no
		// principal ARN is set.
		assertEquals(Arrays.asList("AK", "SK", null, "T", null, Instant.parse("2025-12-17T19:33:20Z"), "r2"), fields(AwsCredentials.ofMetaData(
				"r2", md)));
	}
}
