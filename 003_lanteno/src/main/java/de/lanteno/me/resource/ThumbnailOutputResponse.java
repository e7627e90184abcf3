/*
 * Response body for one produced thumbnail: its location, content type, pixel size, and optional
 * stitch layout and frame count.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * The meta component maps to the JSON name _meta.
 */
public record ThumbnailOutputResponse(@Nullable @JsonProperty(value = "_meta") de.lanteno.me.resource.ResponseMeta meta,
                                      @Nonnull String uri,
                                      @Nonnull String contentType,
                                      int width,
                                      int height,
                                      @Nullable Stitch stitch,
                                      @Nullable Integer frames) {
}
