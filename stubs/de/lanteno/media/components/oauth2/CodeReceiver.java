/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt). The local receiver of the sign-in callback; the stand-in opens no port.
 */
package de.lanteno.media.components.oauth2;

public class CodeReceiver {

    CodeReceiver() {
    }

    public void stop() {
        // Nothing listens.
    }
}
