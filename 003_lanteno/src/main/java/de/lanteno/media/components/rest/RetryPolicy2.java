/*
 * Decides whether a request is retried after a response, given whether another attempt is allowed.
 */
package de.lanteno.media.components.rest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface RetryPolicy2 {

    boolean shouldRetry(HttpRequest request, HttpResponse response, boolean retryPossible);

}
