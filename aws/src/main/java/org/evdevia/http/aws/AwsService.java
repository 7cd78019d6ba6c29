/*
 * Declares a service identifier and a boolean-returning initialize step.
 */
package org.evdevia.http.aws;

public interface AwsService {
    String getAwsService();
    boolean initialize();
}
