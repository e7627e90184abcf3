/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt).
 */
package de.lanteno.media.components.oauth2;

public final class OAuthSessionFactory {

    private OAuthSessionFactory() {
    }

    public static OAuthSession create() {
        return new OAuthSession();
    }
}
