/*
 * Camera make, model and orientation values, any of which may be absent.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

public record TiffOutput(@Nullable String make, @Nullable String model, @Nullable Long orientation) {
}
