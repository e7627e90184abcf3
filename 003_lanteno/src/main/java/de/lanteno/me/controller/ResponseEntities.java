/*
 * Static helpers for the status and headers of controller answers; the private constructor
 * prevents instances.
 */
package de.lanteno.me.controller;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Response shapes shared by the controllers.
 */
final class ResponseEntities {

    private ResponseEntities() {
    }

    static <T> ResponseEntity<T> created(T body) {
        return ResponseEntity.status(HttpStatus.CREATED).body(body);
    }

    static <T> ResponseEntity<T> okWithType(T body, MediaType type) {
        final ResponseEntity.BodyBuilder builder = ResponseEntity.ok();
        // With a null type no Content-Type is set here, which leaves it to content negotiation.
        if (type != null) {
            builder.contentType(type);
        }
        return builder.body(body);
    }
}
