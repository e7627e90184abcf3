/*
 * Hook that changes an outgoing HTTP request in place, for example by setting headers.
 */
package de.lanteno.media.components.http;

import org.apache.http.HttpRequest;

public interface RequestInterceptor
{
	void apply(HttpRequest request);
}
