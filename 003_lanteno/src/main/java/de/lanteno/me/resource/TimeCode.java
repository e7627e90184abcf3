/*
 * A timecode held both as a tick count and as a formatted string, with an optional frame rate and
 * a drop-frame flag.
 */
package de.lanteno.me.resource;

import de.lanteno.math.IntRational;
import de.lanteno.me.json.RationalDeserializer;
import de.lanteno.me.json.RationalSerializer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * The frame rate is written and read as a rational through the custom Jackson pair.
 */
public record TimeCode(long ticks,
                       @Nullable @JsonSerialize(using = RationalSerializer.class) @JsonDeserialize(using = RationalDeserializer.class) IntRational frameRate,
                       boolean dropFrame, @Nonnull String value) {
}
