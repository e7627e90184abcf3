/*
 * Decides whether a request should be retried, given its response and whether an exception
 * occurred.
 */
package de.lanteno.media.components.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface RetryPolicy
{
	boolean shouldRetry(HttpRequest request, HttpResponse response, boolean throwsException);
}
