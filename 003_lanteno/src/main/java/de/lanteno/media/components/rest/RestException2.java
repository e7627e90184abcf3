/*
 * Checked exception that carries one HTTP exchange: its status, URL, header pairs, body text and
 * HttpEntity. Both constructors store the five values as given, with no null checks. The second
 * one also sets the exception message; the first leaves it null.
 */
package de.lanteno.media.components.rest;

import de.lanteno.media.components.http.HttpStatus;
import de.lanteno.base.Pair;

import java.util.List;

import org.apache.http.HttpEntity;

public class RestException2 extends Exception {
    private final HttpStatus status;
    private final String url;
    private final List<Pair<String, String>> headers;
    private final String body;
    private final HttpEntity entity;

    public RestException2(HttpStatus status, String url, List<Pair<String, String>> headers, String body,
                          HttpEntity entity) {
        this.status = status;
        this.url = url;
        // The caller's list is kept by reference, so later changes to it show through
        // getHeaders().
        this.headers = headers;
        this.body = body;
        this.entity = entity;
    }

    public RestException2(String message, HttpStatus status, String url, List<Pair<String, String>> headers,
                          String body, HttpEntity entity) {
        super(message);
        this.status = status;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.entity = entity;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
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
