/*
 * A start instant and a duration held as a boxed Float, both marked non-null.
 */
package de.lanteno.me.model;

import jakarta.annotation.Nonnull;

import java.time.Instant;

public record Timing(
        @Nonnull Instant start,
        @Nonnull Float duration
) {}
