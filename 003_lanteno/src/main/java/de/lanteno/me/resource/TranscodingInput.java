/*
 * Transcoding source: one or more uris, plus optional time span, segment, container hint, cpl and
 * S3 connection settings.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A single JSON string for uri is read as a one-element list.
 */
public record TranscodingInput(@Nullable TimeSpan timeSpan,
                               @Nullable Segment segment,
                               @Nonnull @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                               List<String> uri,
                               @Nullable String containerHint,
                               @Nullable String cpl,
                               @Nullable String s3AccessKeyId,
                               @Nullable String s3SecretAccessKey,
                               @Nullable String s3SessionToken,
                               @Nullable String s3Region,
                               @Nullable String s3Endpoint,
                               @Nullable Boolean s3PathStyleAccess) implements FolderMediaContainerInput {
    /**
     * Sets only the uris and sets path-style S3 access to false; every other component is null.
     */
    public static TranscodingInput of(@Nonnull List<String> uri) {
        return new TranscodingInput(null, null, uri, null, null, null, null, null,
                null, null, false);
    }
}
