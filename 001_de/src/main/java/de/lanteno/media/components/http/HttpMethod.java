/*
 * Names the three request methods RestClient.execute can send.
 */
package de.lanteno.media.components.http;

public enum HttpMethod {

    GET,
    POST,
    PUT
}
