/*
 * Timecode that carries its frame rate as a FrameRate value instead.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;

public record TimeCodeV2(long ticks,
                         FrameRate frameRate,
                         boolean dropFrame, @Nonnull String value) {
}
