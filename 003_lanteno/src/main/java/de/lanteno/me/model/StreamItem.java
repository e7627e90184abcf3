/*
 * Immutable record for a chunk stored in a file: offset, length, optional stitch and segment, and
 * a timing.
 */
package de.lanteno.me.model;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.me.resource.Stitch;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * File-backed counterpart of BufferItem, built from a Payload.
 */
public record StreamItem(
        @Nonnull RegularFile stream,
        int offset,
        int length,
        @Nullable Stitch stitch,
        @Nullable Integer segment,
        @Nonnull Timing timing
) {

    public static StreamItem from(Payload payload) {
        // Copies every Payload field except the buffer. It throws NullPointerException when the
        // payload has no file, so buffer-only payloads must go through BufferItem.from instead.
        Preconditions.checkNotNull(payload.stream(), "outputItem must not be null");
        return new StreamItem(
                payload.stream(),
                payload.offset(),
                payload.length(),
                payload.stitch(),
                payload.segment(),
                payload.timing()
        );
    }
}
