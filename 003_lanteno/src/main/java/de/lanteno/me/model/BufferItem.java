/*
 * Immutable in-memory chunk: a ByteBuffer region given by offset and length, with an optional
 * stitch, an optional segment number, and a timing.
 */
package de.lanteno.me.model;

import com.google.common.base.Preconditions;

import de.lanteno.me.resource.Stitch;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.ByteBuffer;

public record BufferItem(
        @Nonnull ByteBuffer buffer,
        int offset,
        int length,
        @Nullable Stitch stitch,
        @Nullable Integer segment,
        @Nonnull Timing timing
) {

    public static BufferItem from(Payload payload) {
        // Copies every Payload field except the file. Guava throws NullPointerException when the
        // payload has no buffer, so only buffer-backed payloads convert here.
        Preconditions.checkNotNull(payload.buffer(), "byteBuffer must not be null");
        return new BufferItem(
                payload.buffer(),
                payload.offset(),
                payload.length(),
                payload.stitch(),
                payload.segment(),
                payload.timing()
        );
    }
}
