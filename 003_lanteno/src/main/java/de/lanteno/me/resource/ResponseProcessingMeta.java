package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.Instant;

/**
 * When the processing of a request started and how long it took, in seconds.
 */
public record ResponseProcessingMeta(
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        Instant start,

        Float duration
) {
}
