/*
 * Stand-in for the OAuth2 sign-in flow of the Frame.io integration, which is not here (a sign-in
 * service is not rebuilt).
 */
package de.lanteno.media.components.oauth2;

public class CodeReceiverBuilder {

    public CodeReceiverBuilder setHost(String host) {
        return this;
    }

    public CodeReceiverBuilder setPort(int port) {
        return this;
    }

    public CodeReceiverBuilder setCallbackPath(String callbackPath) {
        return this;
    }

    public CodeReceiverBuilder setPages(String successPage, String errorPage) {
        return this;
    }

    public CodeReceiver build() {
        return new CodeReceiver();
    }
}
