package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import de.lanteno.media.components.activity.ActivityEventType;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.Instant;
import java.util.List;

/**
 * A job as the REST API shows it. progress is set only while the job runs; duration is in seconds.
 * errorCode is the API error code of a failed job, errorMessage the job's own error text.
 */
public record JobResource(
        @Nonnull String id,
        @Nullable String description,
        @Nullable String name,
        @Nullable ActivityEventType status,
        @Nullable Double progress,
        @Nullable @JsonFormat(shape = JsonFormat.Shape.STRING) Instant start,
        @Nullable @JsonFormat(shape = JsonFormat.Shape.STRING) Instant end,
        @Nullable Float duration,
        @Nullable @JsonFormat(shape = JsonFormat.Shape.STRING) Instant date,
        @Nullable String errorCode,
        @Nullable String errorMessage,
        @Nullable List<URI> outputUris,
        @Nullable JobResult result
) {
}
