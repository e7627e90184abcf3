/*
 * Cache-clearing request input with the same URI, container hint, CPL and S3 fields as the
 * analysis input, but no recursive flag. A single JSON string for uri is accepted as a one-element
 * list.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

public record ClearCacheInput(
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        @Nonnull
        List<String> uri,

        @Nullable
        String containerHint,

        @Nullable
        String cpl,

        @Nullable
        String s3AccessKeyId,

        @Nullable
        String s3SecretAccessKey,

        @Nullable
        String s3SessionToken,

        @Nullable
        String s3Region,

        @Nullable
        String s3Endpoint,

        @Nullable
        Boolean s3PathStyleAccess
) implements FolderMediaContainerInput {
    public static ClearCacheInput of(@Nonnull List<String> uri) {
        // Leaves every optional field null except s3PathStyleAccess, which is set to false.
        return new ClearCacheInput(uri, null, null, null, null, null, null, null, false);
    }
}
