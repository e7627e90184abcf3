/*
 * Optional start and duration, both kept as unparsed strings.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

public record TimeSpan(@Nullable String start, @Nullable String duration) {
}
