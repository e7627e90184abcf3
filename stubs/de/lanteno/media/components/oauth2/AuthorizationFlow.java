/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt). The flow cannot sign in: authorize answers no credential, which the
 * callers take as "not connected".
 */
package de.lanteno.media.components.oauth2;

public class AuthorizationFlow {

    public AuthorizationFlow(OAuthClient client, CodeReceiver receiver) {
    }

    public Credential authorize(boolean openBrowser) {
        return null;
    }
}
