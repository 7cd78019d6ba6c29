/*
 * Reports a failed HTTP exchange as an IOException carrying the status code and response body;
 * constructors taking an HttpResponse store a shortened body.
 */
package org.evdevia.http.aws;

import java.io.IOException;
import java.net.http.HttpResponse;

public class AwsResponseException extends IOException {
	private final int statusCode;
	private final String body;

	public AwsResponseException(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public AwsResponseException(String message, int statusCode, String body) {
		super(message);
		this.statusCode = statusCode;
		this.body = body;
	}

	public AwsResponseException(Throwable cause, int statusCode, String body) {
		super(cause);
		this.statusCode = statusCode;
		this.body = body;
	}

	public AwsResponseException(String message, Throwable cause, int statusCode, String body) {
		super(message, cause);
		this.statusCode = statusCode;
		this.body = body;
	}

	public AwsResponseException(String message, Throwable cause, HttpResponse<String> resp) {
		super(message, cause);
		this.statusCode = resp.statusCode();
		this.body = getShortBody(resp);
	}

	public AwsResponseException(String message, HttpResponse<String> resp) {
		super(message);
		this.statusCode = resp.statusCode();
		this.body = getShortBody(resp);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String getMessage() {
		// Without an explicit message the superclass message is null or the cause's text, giving
		// e.g. "null 404" followed by the body.
		return super.getMessage() + " " + statusCode + "\n" + body;
	}

	/**
	 * A 1000-char body keeps its first and last 256 chars joined by one ellipsis, 513 chars total.
	 */
	protected static String getShortBody(HttpResponse<String> resp) {
		String body = resp.body();
		if (body.length() > 512) {
			String header = body.substring(0, 256);
			String trailer = body.substring(body.length() - 256);
			return header + "…" + trailer;
		}
		return body;
	}
}
