/*
 * Checked exception raised by RestClient.execute for a reply that is not a success or for a
 * success body that cannot be deserialized. It carries the status, reason phrase, response
 * headers, body text and the raw entity.
 */
package de.lanteno.media.components.http;

import de.lanteno.base.Pair;

import java.util.List;

import org.apache.http.HttpEntity;

public class RestResponseException extends Exception{

    private final HttpStatus status;
    private final String reasonPhrase;
    private final List<Pair<String, String>> headers;
    private final String body;
    /**
     * RestClient.execute consumes this entity in its finally block before the exception reaches
     * the caller, so the body field is where the content can be read.
     */
    private final HttpEntity entity;

    /**
     * Variant without a message, so getMessage returns null.
     */
    public RestResponseException(HttpStatus status, String reasonPhrase, List<Pair<String, String>> headers, String body, HttpEntity entity) {
        this.status = status;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers;
        this.body = body;
        this.entity = entity;
    }

    public RestResponseException(String message, HttpStatus status, String reasonPhrase, List<Pair<String, String>> headers, String body, HttpEntity entity) {
        super(message);
        this.status = status;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers;
        this.body = body;
        this.entity = entity;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
