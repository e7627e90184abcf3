/*
 * Hook that changes an outgoing HTTP request before it is sent.
 */
package de.lanteno.media.components.rest;

import org.apache.http.HttpRequest;

public interface RequestCustomizer {
    void customize(HttpRequest req);
}
