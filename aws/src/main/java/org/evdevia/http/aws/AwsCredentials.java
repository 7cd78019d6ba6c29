/*
 * Holds one set of AWS credentials with an optional region and expiry, and converts to and from
 * three sources. The first is INI-style credentials text, read by readFromStream and of. The
 * second is a metadata JSON map, read by ofMetaData, and the third is a parsed
 * AssumeRoleWithWebIdentity response. write emits the same key names readFromStream accepts, under
 * a [default] section, so written output reads back as a map entry keyed "default". All fields are
 * final, and any of them may be null when the source lacks the key.
 */
package org.evdevia.http.aws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsCredentials {

	static final Logger log = Logger.getLogger(AwsCredentials.class.getName());

	/**
	 * A key must start with a lowercase letter and hold only lowercase letters and underscores. So
	 * "region = eu-west-1" gives key region and value eu-west-1, while "AWS_KEY=x" or a key with
	 * digits does not match.
	 */
	private static final Pattern KEY_VALUE_RX = Pattern.compile("^([a-z][a-z_]*)\\s*=\\s*(.*)$");

	public final String aws_access_key_id;
	public final String aws_secret_access_key;
	public final String aws_session_token;
	/**
	 * ofMetaData and ofAssumeRoleWithWebIdentityResponse put their Token or SessionToken here and
	 * leave aws_session_token null.
	 */
	public final String aws_security_token;

	public final String x_principal_arn;
	public final Instant x_security_token_expires;
	public final String region;

	public AwsCredentials(String aws_access_key_id, String aws_secret_access_key, String aws_session_token, String aws_security_token,
			String x_principal_arn, Instant x_security_token_expires, String region) {
		this.aws_access_key_id = aws_access_key_id;
		this.aws_secret_access_key = aws_secret_access_key;
		this.aws_session_token = aws_session_token;
		this.aws_security_token = aws_security_token;
		this.x_principal_arn = x_principal_arn;
		this.x_security_token_expires = x_security_token_expires;
		this.region = region;
	}

	/**
	 * Skips null values and pads the tag with spaces to column 25 so the equals signs line up. For
	 * example, region (6 chars) gets 19 spaces, and a tag of 25 or more chars gets none.
	 */
	private void writeIf(Writer w, String tag, Object v) throws IOException {
		if (v != null) {
			w.write(tag);
			for (int i = tag.length(); i < 25; ++i) {
				w.write(' ');
			}
			w.write("= ");
			w.write(v.toString());
			w.write('\n');
		}
	}

	/**
	 * The expiry Instant is written with its toString in ISO-8601 form, which instantFromString
	 * reads back with Instant.parse.
	 */
	public void write(Writer w) throws IOException {
		w.write("[default]\n");
		writeIf(w, "aws_access_key_id", aws_access_key_id);
		writeIf(w, "aws_secret_access_key", aws_secret_access_key);
		writeIf(w, "aws_session_token", aws_session_token);
		writeIf(w, "aws_security_token", aws_security_token);
		writeIf(w, "x_principal_arn", x_principal_arn);
		writeIf(w, "x_security_token_expires", x_security_token_expires);
		writeIf(w, "region", region);
	}

	/**
	 * Instant.parse throws DateTimeParseException on text not in ISO-8601 instant form.
	 */
	private static Instant instantFromString(String s) {
		if (s == null) {
			return null;
		}
		return Instant.parse(s);
	}
	
	/**
	 * longValue drops any fractional part of the seconds.
	 */
	private static Instant instantFromSeconds(Number secs) {
        if (secs == null) {
            return null;
        }
        return Instant.ofEpochSecond(secs.longValue());
    }

	/**
	 * Missing keys give null fields, and keys not named here are ignored.
	 */
	public static AwsCredentials of(Map<String, String> kv) {
		return new AwsCredentials(kv.get("aws_access_key_id"), kv.get("aws_secret_access_key"), kv.get("aws_session_token"), kv.get(
				"aws_security_token"), kv.get("x_principal_arn"), instantFromString(kv.get("x_security_token_expires")), kv.get("region"));
	}

	public static AwsCredentials ofMetaData(String region, Map<String, ?> kv) {
		return new AwsCredentials(JsonHelper.stringFromObject(kv, "AccessKeyId"), JsonHelper.stringFromObject(kv, "SecretAccessKey"), null,
				JsonHelper.stringFromObject(kv, "Token"), null, instantFromString(JsonHelper.stringFromObject(kv, "Expiration")), region);
	}

    /**
     * Expiration is read here as a number of epoch seconds, unlike ofMetaData, which parses an
     * ISO-8601 string.
     */
    public static AwsCredentials ofAssumeRoleWithWebIdentityResponse(String region, Map<String, ?> kv) {
        return new AwsCredentials(
                JsonHelper.stringFromObjectPath(kv, "AssumeRoleWithWebIdentityResponse.AssumeRoleWithWebIdentityResult.Credentials.AccessKeyId"),
                JsonHelper.stringFromObjectPath(kv, "AssumeRoleWithWebIdentityResponse.AssumeRoleWithWebIdentityResult.Credentials.SecretAccessKey"),
                null,
                JsonHelper.stringFromObjectPath(kv, "AssumeRoleWithWebIdentityResponse.AssumeRoleWithWebIdentityResult.Credentials.SessionToken"),
                JsonHelper.stringFromObjectPath(kv, "AssumeRoleWithWebIdentityResponse.AssumeRoleWithWebIdentityResult.AssumedRoleUser.Arn"),
                instantFromSeconds(JsonHelper.numberFromObjectPath(kv, "AssumeRoleWithWebIdentityResponse.AssumeRoleWithWebIdentityResult.Credentials.Expiration")), 
                region);
    }
	
	private static void putSection(Map<String, AwsCredentials> ret, String key, Map<String, String> values) {
		final AwsCredentials cred = AwsCredentials.of(values);
		log.info("Key [" + key + "] has [" + cred + "]");
		ret.put(key, cred);
	}

	/**
	 * Blank lines and lines starting with # or ; are skipped. Each section is stored only when the
	 * next header or the end of input is reached. A later section with the same name replaces the
	 * earlier one, and a repeated key within a section keeps its last value. A section with no
	 * keys still yields an entry whose fields are all null, and an empty stream gives an empty
	 * map. Closing the readers also closes is.
	 */
	public static Map<String, AwsCredentials> readFromStream(final InputStream is) throws IOException, ParseException {
		final Map<String, AwsCredentials> ret = new HashMap<>();
		try (final InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8); final LineNumberReader lnr = new LineNumberReader(isr)) {
			String currentSection = null;
			Map<String, String> currentValues = null;
			String line;
			while ((line = lnr.readLine()) != null) {
				line = line.strip();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					if (currentSection != null && currentValues != null) {
						putSection(ret, currentSection, currentValues);
					}
					// The brackets are cut off and the inside stripped, so "[ prod ]" is keyed
					// prod.
					currentSection = line.substring(1, line.length() - 1).strip();
					currentValues = new HashMap<>();
					continue;
				}
				final Matcher m = KEY_VALUE_RX.matcher(line);
				if (!m.matches()) {
					// getLineNumber counts the lines read so far, so the error offset is the
					// 1-based number of the bad line.
					throw new ParseException("Invalid credentials line", lnr.getLineNumber());
				}
				// Checked after the pattern, so a well-formed key line before any header gets this
				// message rather than the one above.
				if (currentValues == null) {
					throw new ParseException("Credentials line [" + line + "] outside of section.", lnr.getLineNumber());
				}
				currentValues.put(m.group(1), m.group(2));
			}
			if (currentSection != null && currentValues != null) {
				putSection(ret, currentSection, currentValues);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		// Leaves out the secret access key and both tokens; the log lines in this file and in
		// AbstrAwsService print this form.
		return "AwsCredentials [aws_access_key_id=" + aws_access_key_id + ", x_principal_arn=" + x_principal_arn + ", x_security_token_expires="
				+ x_security_token_expires + ", region=" + region + "]";
	}

	
}
