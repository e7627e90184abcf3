/*
 * One transcoding target: a required preset name, plus optional destination and container, video
 * and audio settings.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public record TranscodingOutput(@Nonnull
                                String preset,
                                @Nullable
                                String uri,
                                @Nullable
                                String filename,
                                @Nullable ContainerSettings container,
                                @Nullable VideoSettings video,
                                @Nullable AudioSettings audio) {
    /**
     * Builds a preset-only output; uri, filename and all settings are null.
     */
    public static TranscodingOutput of(@Nonnull String preset) {
        return new TranscodingOutput(preset, null, null,null, null, null);
    }
}
