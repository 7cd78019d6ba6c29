/*
 * Lets JsonHelper write a value as a JSON string produced by toJsonString.
 */
package org.evdevia.http.aws;

interface JsonStringEncodable {
	String toJsonString();
}
