package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

/**
 * The stored picture size and the size it is shown at.
 */
public record Resolution(@Nullable Dimensions storage, @Nullable Dimensions display) {
}
