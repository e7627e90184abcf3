/*
 * Request customizer that leaves every request unchanged, for callers needing none.
 */
package de.lanteno.media.components.rest;

import org.apache.http.HttpRequest;

public final class NoopRequestCustomizer implements RequestCustomizer {

    @Override
    public void customize(HttpRequest req) {
        // do nothing
    }
}
