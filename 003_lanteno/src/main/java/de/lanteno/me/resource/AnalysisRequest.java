/*
 * Top-level analysis request body. input is required, while the metadata, thumbnail, keyframes and
 * proxy sections are each optional and null when absent.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public record AnalysisRequest(
        @Nonnull
        AnalysisInput input,

        @Nullable
        AnalysisMetaDataInput metadata,

        @Nullable
        AnalysisThumbnailInput thumbnail,

        @Nullable
        AnalysisKeyframesInput keyframes,

        @Nullable
        AnalysisProxyInput proxy
) {}
