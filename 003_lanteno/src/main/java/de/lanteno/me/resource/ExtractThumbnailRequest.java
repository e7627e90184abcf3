package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;

/**
 * JSON body of a thumbnail extraction that answers with the extracted items' descriptions.
 */
public record ExtractThumbnailRequest(@Nonnull ThumbnailInput input, @Nonnull ThumbnailOutput output) {
}
