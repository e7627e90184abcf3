/*
 * Video stream metadata in which codec, timing, frame rate, resolution and color are grouped into
 * their own resource types.
 */
package de.lanteno.me.resource;

import de.lanteno.media.av.ScanType;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * index, timeBase, startTime, duration and bitRate are declared non-null; the rest are optional.
 */
public record VideoStreamMetaDataV2(@Nonnull Integer index,
                                    @Nullable Codec codec,
                                    @Nonnull TimeBase timeBase,
                                    @Nonnull StartTime startTime,
                                    @Nonnull Duration duration,
                                    @Nonnull Long bitRate,
                                    @Nullable FrameRate frameRate,
                                    @Nullable Resolution resolution,
                                    @Nullable Float rotationAngle,
                                    @Nullable Color color, @Nullable ScanType scanType) implements StreamMetaDataV2 {
}
