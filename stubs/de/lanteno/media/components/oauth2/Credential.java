/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt). The credential a completed sign-in hands back; the stand-in flow never
 * completes, so none is made.
 */
package de.lanteno.media.components.oauth2;

public final class Credential {

    private Credential() {
    }
}
