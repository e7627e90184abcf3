/*
 * Optional keyframe settings within an analysis request: target, frame count, and size or width
 * and height, each nullable.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

public record AnalysisKeyframesInput(
        @Nullable
        AnalysisTarget target,

        @Nullable
        Integer frames,

        @Nullable
        Integer size,

        @Nullable
        Integer width,

        @Nullable
        Integer height
) {}
