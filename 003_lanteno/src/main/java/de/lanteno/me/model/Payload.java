/*
 * Carries one chunk whose data may sit in a ByteBuffer, in a file, or in both, plus offset,
 * length, stitch, segment and timing. BufferItem.from and StreamItem.from each later require their
 * matching field to be non-null. The nested Builder gathers fields one setter at a time before
 * build.
 */
package de.lanteno.me.model;

import de.lanteno.content.RegularFile;
import de.lanteno.me.resource.Stitch;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.ByteBuffer;

public record Payload(
        @Nullable ByteBuffer buffer,
        @Nullable RegularFile stream,
        int offset,
        int length,
        @Nullable Stitch stitch,
        @Nullable Integer segment,
        @Nonnull Timing timing
) {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns the builder so calls can be chained. Unset fields stay null, or zero for
     * offset and length, and build checks nothing, so an unset timing reaches the record as null.
     */
    public static class Builder {
        ByteBuffer buffer;
        RegularFile stream;
        int offset;
        int length;
        Stitch stitch;
        Integer segment;
        Timing timing;

        /**
         * Each call makes a new record from the current fields, so one builder can produce several
         * payloads.
         */
        public Payload build() {
            return new Payload(buffer, stream, offset, length, stitch, segment, timing);
        }

        public Builder setBuffer(ByteBuffer buffer) {
            this.buffer = buffer;
            return this;
        }

        public Builder setStream(RegularFile stream) {
            this.stream = stream;
            return this;
        }

        public Builder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder setLength(int length) {
            this.length = length;
            return this;
        }

        public Builder setStitch(Stitch stitch) {
            this.stitch = stitch;
            return this;
        }

        public Builder setSegment(Integer segment) {
            this.segment = segment;
            return this;
        }

        public Builder setTiming(Timing timing) {
            this.timing = timing;
            return this;
        }
    }
}
