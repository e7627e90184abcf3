/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt). Authorizes each request of a client and decides on its retry.
 */
package de.lanteno.media.components.oauth2;

import de.lanteno.media.components.http.RequestInterceptor;
import de.lanteno.media.components.http.RetryPolicy;

import org.apache.http.HttpRequest;

public interface OAuthInterceptor extends RequestInterceptor, RetryPolicy {

    void authorize(HttpRequest request);

    @Override
    default void apply(HttpRequest request) {
        authorize(request);
    }
}
