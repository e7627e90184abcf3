package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

/**
 * Output container of a transcoding: its format name and whether the index goes to the front.
 */
public record ContainerSettings(@Nullable String format, @Nullable Boolean useFastStart) {
}
