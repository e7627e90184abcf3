package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.annotation.Nullable;

/**
 * The result a finished job carries; only thumbnail jobs have one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record JobResult(@Nullable ThumbnailResult thumbnail) {

    private static final JobResult EMPTY = new JobResult(null);

    public static JobResult thumbnail(ThumbnailResult result) {
        return new JobResult(result);
    }

    public static JobResult empty() {
        return EMPTY;
    }
}
