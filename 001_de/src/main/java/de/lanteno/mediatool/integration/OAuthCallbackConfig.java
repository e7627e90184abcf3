package de.lanteno.mediatool.integration;

/**
 * This class defines constants for the local OAuth2 callback handling
 */
class OAuthCallbackConfig {

    /**
     * IntegrationManager builds its OAuth2 callback receiver from host, port and callbackPath.
     */
    static final int port = 53763;
    static final int[] fallbackPorts = {
            33699,
            43512,
            port   // same as the default port
    };

    static final String host = "localhost";
    static final String callbackPath = "/oauth2callback";
}
