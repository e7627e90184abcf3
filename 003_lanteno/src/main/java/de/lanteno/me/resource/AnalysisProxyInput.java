/*
 * Proxy section of an analysis request: an optional target and an optional preset name.
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

public record AnalysisProxyInput(
        @Nullable
        AnalysisTarget target,

        @Nullable
        String preset
) {}
