/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt). The client never holds a token: it is never authorized, adds nothing
 * to a request and retries none.
 */
package de.lanteno.media.components.oauth2;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.http.RequestInterceptor;
import de.lanteno.media.components.http.RestClient;

import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class OAuthClient implements OAuthInterceptor {

    public OAuthClient(PasswordCipher cipher, DataStore store, RestClient client, String authorizationEndpoint,
            String tokenEndpoint, String revocationEndpoint, String clientId, String clientSecret,
            RequestInterceptor interceptor, OAuthSession session, Set<String> scopes, String userId) {
    }

    public boolean isAuthorized() {
        return false;
    }

    public boolean isAuthenticated() {
        return false;
    }

    public void revoke() {
        // No token was ever granted.
    }

    @Override
    public void authorize(HttpRequest request) {
        // No token: the request goes out unauthorized.
    }

    @Override
    public boolean shouldRetry(HttpRequest request, HttpResponse response, boolean throwsException) {
        return false;
    }
}
