/*
 * Per-stream audio metadata in the first metadata format, carried in AVMetaData's audioStreams
 * list. Time base, start time and duration are LongRational values passed through the custom
 * LongRational serializer and deserializer. index, those three rationals and bitRate are marked
 * non-null; sample rate, layout name, FourCC and codec name may be null.
 */
package de.lanteno.me.resource;

import de.lanteno.math.LongRational;
import de.lanteno.me.json.LongRationalDeserializer;
import de.lanteno.me.json.LongRationalSerializer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public record AudioStreamMetaData(
        @Nullable
        Integer sampleRate,

        @Nullable
        String layout,

        @Nonnull
        Integer index,

        @Nullable
        String fourCC,

        @Nonnull
        @JsonSerialize(using = LongRationalSerializer.class)
        @JsonDeserialize(using = LongRationalDeserializer.class)
        LongRational timeBase,

        @Nonnull
        @JsonSerialize(using = LongRationalSerializer.class)
        @JsonDeserialize(using = LongRationalDeserializer.class)
        LongRational startTime,

        @Nonnull
        @JsonSerialize(using = LongRationalSerializer.class)
        @JsonDeserialize(using = LongRationalDeserializer.class)
        LongRational duration,

        @Nonnull
        Long bitRate,

        @Nullable
        String codec
) implements StreamMetaData  {
}
