/*
 * Selects one source channel from one source track; both numbers are required.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;

public record AudioChannelMapping(
        @Nonnull
        Integer sourceTrack,

        @Nonnull
        Integer sourceChannel
) {}
