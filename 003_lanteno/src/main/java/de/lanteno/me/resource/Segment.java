package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;

/**
 * Selects part index (zero-based) of total equal parts of the input.
 */
public record Segment(@Nonnull Integer index, @Nonnull Integer total) {
}
