package de.lanteno.me.resource;

import de.lanteno.media.components.folders.Clip2;

import jakarta.annotation.Nullable;

/**
 * The folder container a file belongs to, version 2 form.
 */
public record ContainerInfoV2(@Nullable String format, @Nullable String root, @Nullable Clip2.EssenceRole role) {
}
