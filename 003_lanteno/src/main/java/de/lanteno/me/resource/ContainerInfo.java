package de.lanteno.me.resource;

import de.lanteno.media.components.folders.Clip2;

import jakarta.annotation.Nullable;

/**
 * The folder container (such as a camera card structure) a file belongs to: its format, root and
 * the file's role in its clip.
 */
public record ContainerInfo(@Nullable String format, @Nullable String root, @Nullable Clip2.EssenceRole role) {
}
