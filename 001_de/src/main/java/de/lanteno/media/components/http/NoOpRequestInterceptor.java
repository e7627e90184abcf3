/*
 * A RequestInterceptor whose apply leaves every request untouched.
 */
package de.lanteno.media.components.http;

import org.apache.http.HttpRequest;

public final class NoOpRequestInterceptor implements RequestInterceptor
{
	@Override
	public void apply(HttpRequest request)
	{
		// Do nothing.
	}
}
