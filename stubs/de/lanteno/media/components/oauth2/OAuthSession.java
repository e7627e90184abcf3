/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt). A session that would authorize requests through a callback URL; with
 * no sign-in service it holds no token and leaves each request as it is.
 */
package de.lanteno.media.components.oauth2;

import org.apache.http.HttpRequest;

public class OAuthSession {

    OAuthSession() {
    }

    public void authorize(HttpRequest request, String callbackUrl) {
        // No sign-in service, no token: the request goes out unauthorized.
    }
}
