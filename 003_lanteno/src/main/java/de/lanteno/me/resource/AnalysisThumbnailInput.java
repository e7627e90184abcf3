/*
 * Thumbnail section of an analysis request: an optional target plus a size, or a width and height.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

public record AnalysisThumbnailInput(
        @Nullable
        AnalysisTarget target,

        @Nullable
        Integer size,

        @Nullable
        Integer width,

        @Nullable
        Integer height
) {}
