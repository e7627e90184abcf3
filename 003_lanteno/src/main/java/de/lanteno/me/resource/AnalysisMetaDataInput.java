/*
 * Metadata section of an analysis request; its only setting, target, may be null.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

public record AnalysisMetaDataInput(
        @Nullable
        AnalysisTarget target
) {}
