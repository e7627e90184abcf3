/*
 * Metadata probed for one video stream: codec, profile and level, frame rate, sample and display
 * aspect ratios, dimensions, rotation, pixel format, scan type and color description, plus the
 * stream index, FourCC, timing and bit rate.
 */
package de.lanteno.me.resource;

import de.lanteno.math.IntRational;
import de.lanteno.math.LongRational;
import de.lanteno.me.json.LongRationalDeserializer;
import de.lanteno.me.json.LongRationalSerializer;
import de.lanteno.me.json.RationalDeserializer;
import de.lanteno.me.json.RationalSerializer;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Only index, timeBase, startTime, duration and bitRate are declared non-null; every other
 * component may be absent. The frame rate and the two aspect ratios are int-based rationals
 * handled by RationalSerializer and RationalDeserializer. The time base, start time and duration
 * are long-based rationals with their own serializer pair, since tick-based timing values can
 * exceed the int range.
 */
public record VideoStreamMetaData(@Nullable String profile,
                                  @Nullable String level,
                                  @Nullable @JsonSerialize(using = RationalSerializer.class) @JsonDeserialize(using = RationalDeserializer.class) IntRational frameRate,
                                  @Nullable @JsonSerialize(using = RationalSerializer.class) @JsonDeserialize(using = RationalDeserializer.class) IntRational sar,
                                  @Nullable @JsonSerialize(using = RationalSerializer.class) @JsonDeserialize(using = RationalDeserializer.class) IntRational displayAspectRatio,
                                  @Nullable Integer width,
                                  @Nullable Integer height,
                                  @Nullable Float rotationAngle,
                                  @Nullable PixelFormat pixelFormat,
                                  @Nullable ScanType scanType,
                                  @Nullable ColorMatrix colorMatrix,
                                  @Nullable ColorRange colorRange,
                                  @Nullable ColorPrimaries colorPrimaries,
                                  @Nullable ColorSpace transferCharacteristics,
                                  @Nonnull Integer index,
                                  @Nullable String fourCC,
                                  @Nonnull @JsonSerialize(using = LongRationalSerializer.class) @JsonDeserialize(using = LongRationalDeserializer.class) LongRational timeBase,
                                  @Nonnull @JsonSerialize(using = LongRationalSerializer.class) @JsonDeserialize(using = LongRationalDeserializer.class) LongRational startTime,
                                  @Nonnull @JsonSerialize(using = LongRationalSerializer.class) @JsonDeserialize(using = LongRationalDeserializer.class) LongRational duration,
                                  @Nonnull Long bitRate,
                                  @Nullable String codec) implements StreamMetaData {
}
