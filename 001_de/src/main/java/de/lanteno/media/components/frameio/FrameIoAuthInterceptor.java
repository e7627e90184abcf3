/*
 * Authorizes API requests through an OAuth session when a callback URL is configured, standing in
 * for the full OAuth client in that mode.
 */
package de.lanteno.media.components.frameio;

import de.lanteno.media.components.oauth2.OAuthInterceptor;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

class FrameIoAuthInterceptor implements OAuthInterceptor {
	de.lanteno.media.components.oauth2.OAuthSession sessionHelper;
	final FrameIoEndpointBuilder config;
	final FrameIoClient client;

	FrameIoAuthInterceptor(FrameIoClient client, FrameIoEndpointBuilder config) {
		this.client = client;
		this.config = config;
		// Each interceptor builds its own session, and the client builds one interceptor.
		this.sessionHelper = de.lanteno.media.components.oauth2.OAuthSessionFactory.create();
	}

	@Override
	public void authorize(HttpRequest request) {
		// The session authorizes each outgoing request using the configured callback URL.
		this.sessionHelper.authorize(request, this.config.getCallbackUrl());
	}

	@Override
	public boolean shouldRetry(HttpRequest request, HttpResponse response, boolean retried) {
		// Always false, so a rejected request is never replayed through this interceptor.
		return false;
	}
}
