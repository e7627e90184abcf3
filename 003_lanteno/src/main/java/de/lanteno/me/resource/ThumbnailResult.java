/*
 * Records the outcome of one thumbnail run, built from the produced payload, the request input and
 * output, and the run's start time and duration.
 */
package de.lanteno.me.resource;

import de.lanteno.content.FsNode;
import de.lanteno.me.model.Payload;

import java.net.URI;
import java.time.Instant;
import java.util.Optional;

public record ThumbnailResult(String uri,
                              String contentType,
                              int width,
                              int height,
                              Integer frames,
                              Stitch stitch,
                              Instant start,
                              java.time.Duration duration,
                              URI outputUri) {
    /**
     * Takes the first input uri, so an empty uri list throws NoSuchElementException. Width,
     * height, frames and stitch come from the payload's offset, length, segment and stitch.
     * outputUri is null when the payload has no stream.
     */
    public static ThumbnailResult of(Payload payload, ThumbnailInput input, ThumbnailOutput output, Instant start,
                                     java.time.Duration duration) {
        return new ThumbnailResult(
                input.uri().getFirst(),
                output.format() != null ? output.format().toMediaType().toString() : null,
                payload.offset(),
                payload.length(),
                payload.segment(),
                payload.stitch(),
                start,
                duration,
                Optional.ofNullable(payload.stream())
                        .map(FsNode::toUri)
                        .orElse(null));
    }
}
