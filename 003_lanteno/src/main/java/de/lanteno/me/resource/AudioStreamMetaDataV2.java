/*
 * Per-stream audio metadata for AVMetaDataV2, with structured codec, time base and channel layout
 * objects and an optional language. index, timeBase and bitRate are marked required.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public record AudioStreamMetaDataV2(
        @Nonnull
        Integer index,

        @Nullable
        Codec codec,

        @Nonnull
        TimeBase timeBase,

        StartTime startTime,

        Duration duration,

        @Nonnull
        Long bitRate,

        @Nullable
        Integer sampleRate,

        @Nullable
        AudioChannelLayout layout,

        @Nullable
        String language
) implements StreamMetaDataV2 { }
